package com.dratevio.clubtotalgaz.Repository;

import com.dratevio.clubtotalgaz.Exception.DuplicatedCardException;
import com.dratevio.clubtotalgaz.Exception.DuplicatedTagException;
import com.dratevio.clubtotalgaz.Exception.UserNotFoundException;
import com.dratevio.clubtotalgaz.Model.User;

import java.util.List;
import java.util.Map;

public interface IUserRepository {

    /**
     * Both builders take form values as a string map plus a role.
     */
    User ConstructUser(Map<String, String> values, String role);

    User bindValuesToUser(Map<String, String> values, String role, User user);

    /**
     * Lookups by role, tag or card declare UserNotFoundException, so callers handle absence by
     * catching it.
     */
    User findOne(String role, String driver) throws UserNotFoundException;

    /**
     * Creating or persisting can fail on either a duplicated card or a duplicated tag, and callers
     * must handle both.
     */
    void persist(User user) throws DuplicatedCardException, DuplicatedTagException;

    void updatePhone(User user, CharSequence nPhone);

    List<User> findAll();

    List<User> findByRole(String role);

    List<User> getNotPersistedUsers();

    void syncUser(User tempUser);

    boolean duplicatedTag(String s);

    void updateTag(String cardId, String tag) throws DuplicatedTagException;

    User findByTag(String s) throws UserNotFoundException;

    User findByCardOrTag(String s) throws UserNotFoundException;

    void updateCardId(String s, String s1) throws DuplicatedCardException;

    User findByCardId(String cardId) throws UserNotFoundException;

    boolean duplicatedCard(String s);

    void updateUser(User user, String fName, String lName, String phone);

    User findAgentRelatedto(String s, String s1) throws UserNotFoundException;

    List<User> findClosestPdv(double t, double t1);

    List<String> allDrivers();

    List<String> allAgents();

    void setDriverStateAs(String s, String s1);

    /**
     * createPdv declares only the duplicated-card failure, not the tag one.
     */
    public User create(Map<String, String> values) throws DuplicatedCardException, DuplicatedTagException;

    public User createPdv(Map<String, String> values) throws DuplicatedCardException;

    public User updateUserByTag(Map<String, String> values);

    boolean hasRole(String currentUserId, String role);
}
