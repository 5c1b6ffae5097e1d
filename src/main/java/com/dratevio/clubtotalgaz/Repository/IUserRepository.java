/*
 * Declares user storage and lookup: building users from form maps, finding them by login, tag,
 * card or role, changing tags, card ids and phones, and listing drivers, agents and the closest
 * Pdv users to a latitude and longitude.
 */
package com.dratevio.clubtotalgaz.Repository;

import com.dratevio.clubtotalgaz.Exception.DuplicatedCardException;
import com.dratevio.clubtotalgaz.Exception.DuplicatedTagException;
import com.dratevio.clubtotalgaz.Exception.UserNotFoundException;
import com.dratevio.clubtotalgaz.Model.User;

import java.util.List;
import java.util.Map;

public interface IUserRepository {

    /**
     * Both builders take form values as a string map plus a password.
     */
    User ConstructUser(Map<String, String> values, String password);

    User bindValuesToUser(Map<String, String> values, String password, User user);

    /**
     * Lookups by login, tag or card declare UserNotFoundException, so callers handle absence by
     * catching it.
     */
    User findOne(String username, String password) throws UserNotFoundException;

    /**
     * Saving can fail on a card or tag already in use, and this is signalled by the two duplicate
     * exceptions rather than by a return value.
     */
    void persist(User user) throws DuplicatedCardException, DuplicatedTagException;

    void updatePhone(User user, CharSequence phone);

    List<User> findAll();

    List<User> findByRole(String role);

    List<User> getNotPersistedUsers();

    void syncUser(User user);

    /**
     * duplicatedTag and duplicatedCard report a clash as a boolean, while the update and create
     * methods throw the matching Duplicated exception instead.
     */
    boolean duplicatedTag(String tagId);

    void updateTag(String oldTag, String newTag) throws DuplicatedTagException;

    User findByTag(String tagId) throws UserNotFoundException;

    User findByCardOrTag(String code) throws UserNotFoundException;

    void updateCardId(String oldCardId, String newCardId) throws DuplicatedCardException;

    User findByCardId(String cardId) throws UserNotFoundException;

    boolean duplicatedCard(String cardId);

    void updateUser(User user, String lastName, String firstName, String phone);

    User findAgentRelatedto(String name, String depositary) throws UserNotFoundException;

    List<User> findClosestPdv(double lat, double lng);

    List<String> allDrivers();

    List<String> allAgents();

    void setDriverStateAs(String cardId, String state);

    /**
     * create may reject a duplicate card or tag, but createPdv declares only the card clash and
     * updateUserByTag declares no checked exception.
     */
    public User create(Map<String, String> values) throws DuplicatedCardException, DuplicatedTagException;

    public User createPdv(Map<String, String> values) throws DuplicatedCardException;

    public User updateUserByTag(Map<String, String> values);

    boolean hasRole(String role, String value);
}
