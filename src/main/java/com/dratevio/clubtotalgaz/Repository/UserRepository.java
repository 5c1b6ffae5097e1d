/*
 * Stores and looks up User records through the Sugar ORM helpers on User, and turns form maps into
 * users. The create and update paths first call duplicatedCard or duplicatedTag. These reuse
 * findByCardId and findByTag and treat a thrown UserNotFoundException as "absent". The paths then
 * fill fields with bindValuesToUser and call save. Update methods reload the stored row by card or
 * tag before changing it. They report a missing user with a Toast on the injected root context
 * instead of throwing.
 */
package com.dratevio.clubtotalgaz.Repository;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.dratevio.clubtotalgaz.Exception.DuplicatedCardException;
import com.dratevio.clubtotalgaz.Exception.DuplicatedTagException;
import com.dratevio.clubtotalgaz.Exception.UserNotFoundException;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.R;
import com.dratevio.clubtotalgaz.Web.Sevice.UserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class UserRepository implements IUserRepository {

    @RootContext
    Context rootContext;

    @Bean
    UserService userService;

    /**
     * allAgents and allDrivers join names with this separator, and findAgentRelatedto splits on
     * the same literal, so the two must change together.
     */
    public static final String NAME_SEPARATOR = " - ";

    @Override
    public User findOne(String username, String password) throws UserNotFoundException {
        // Username and password must both match exactly; when several rows match, the first one
        // returned wins.
        List<User> list = User.find(User.class, "username = ? and password = ?", username, password);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            throw new UserNotFoundException("Utilisateur non trouvable");
        }

    }

    @Override
    public List<User> findAll() {
        return User.listAll(User.class);
    }

    @Override
    public List<User> findByRole(String role) {
        return User.find(User.class, "role = ?", role);
    }

    @Override
    public boolean hasRole(String role, String value) {
        // Compares the two strings ignoring case; a null role simply gives false.
        return value.equalsIgnoreCase(role);
    }

    @Override
    public User create(Map<String, String> entry_value) throws DuplicatedCardException, DuplicatedTagException {
        // Both duplicate checks run before anything is built, so a clash saves nothing; the card
        // is checked first, so input that clashes on both reports the card.
        if (this.duplicatedCard(entry_value.get("cardID")))
            throw new DuplicatedCardException("Le N° de Carte existe déja !");
        if (this.duplicatedTag(entry_value.get("tagID")))
            throw new DuplicatedTagException("Le N° de TAG existe déja !");

        User user = this.ConstructUser(entry_value, "");
        // The password is empty here, so the token is the first name followed by a dash, e.g.
        // "Ana-".
        user.setToken(user.getFirstName() + "-" + user.getPassword());
        user.save();
        return user;
    }

    @Override
    public User createPdv(Map<String, String> entry_value) throws DuplicatedCardException {
        // The password is "tg-" followed by the milliseconds since the epoch, e.g. a clock reading
        // of 12345 ms gives "tg-12345".
        String pass = "tg-" + new Date().getTime();

        // Only the card number is checked for duplicates here, not the tag.
        if (this.duplicatedCard(entry_value.get("cardID")))
            throw new DuplicatedCardException("Le N° de Carte existe déja !");

        User user = this.ConstructUser(entry_value, pass);
        user.save();
        return user;
    }

    @Override
    public User ConstructUser(Map<String, String> entry_value, String pass) {
        User user = new User();
        return this.bindValuesToUser(entry_value, pass, user);
    }

    /**
     * Overwrites every mapped field and also resets username to empty and points to 0.0, so a
     * caller that keeps those values must restore them afterwards. Role and driver state are
     * derived from type. A missing or non-numeric lat or lng throws from Double.valueOf before
     * anything is saved.
     */
    @Override
    public User bindValuesToUser(Map<String, String> entry_value, String pass, User user) {
        user.setPassword(pass);
        user.setUsername("");
        user.setLastName(entry_value.get("lastName"));
        user.setFirstName(entry_value.get("firstName"));
        user.setCardID(entry_value.get("cardID"));
        user.setTagID(entry_value.get("tagID"));
        user.setCity(entry_value.get("city"));
        user.setPhone(entry_value.get("phone"));
        user.setCin(entry_value.get("cin"));
        user.setType(entry_value.get("type"));
        user.setAddress(entry_value.get("address"));
        user.setDepositary(entry_value.get("depositary"));
        user.setLat(Double.valueOf(entry_value.get("lat")));
        user.setLng(Double.valueOf(entry_value.get("lng")));
        user.setRole(this.getRole(entry_value.get("type")));
        user.setDriverState(this.getDriverState(entry_value.get("type")));
        user.setPoints(0.0);
        user.setRootCardId(entry_value.get("rootCardId"));
        return user;
    }

    @Override
    public void persist(User u) throws DuplicatedCardException, DuplicatedTagException {
        // Both checks run before either exception is thrown, but a card clash is reported ahead of
        // a tag clash; save is reached only when neither exists.
        boolean duplicatedCard = duplicatedCard(u.getCardID());
        boolean duplicatedTag = duplicatedTag(u.getTagID());
        if (duplicatedCard)
            throw new DuplicatedCardException(rootContext.getString(R.string.card_exists_flag));
        if (duplicatedTag)
            throw new DuplicatedTagException("Le N° de TAG existe déja !");
        u.save();
    }

    @Override
    public boolean duplicatedTag(String tagID) {
        boolean flag = false;
        // Null or empty tags never count as duplicates, so many users may have no tag; any other
        // tag counts as a duplicate when findByTag finds a row.
        if (tagID != null && !tagID.isEmpty()) {
            try {
                this.findByTag(tagID);
                flag = true;
            } catch (UserNotFoundException e) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Only the four exact, case-sensitive types map to themselves; anything else, e.g.
     * "camionneur" or "none", yields an empty role, and a null type throws NullPointerException.
     */
    protected String getRole(String type) {
        String role = "";

        if (type.equals("Agent de depot"))
            role = "Agent de depot";
        else if (type.equals("Camionneur"))
            role = "Camionneur";
        else if (type.equals("commercial"))
            role = "commercial";
        else if (type.equals("POS"))
            role = "POS";
        return role;
    }

    protected String getDriverState(String type) {
        // A new "Camionneur" starts in state "sortie"; every other type gets "none".
        String state = "none";
        if (type.equals("Camionneur"))
            state = "sortie";
        return state;
    }

    @Override
    public User findByCardId(String cardId) throws UserNotFoundException {
        Log.w("findCardId-->", cardId);
        // LIKE without wildcards matches the whole value, but SQLite ignores ASCII case and treats
        // % or _ in cardId as wildcards, so "ab" also finds "AB".
        List<User> list = User.find(User.class, "card_id like ?", cardId);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            throw new UserNotFoundException("Utilisateur non trouvable");
        }
    }

    @Override
    public void updatePhone(User user, CharSequence phone) {
        try {
            // Edits the row found by the given user's card ID; a missing card only shows a toast,
            // and nothing is saved or thrown.
            User usr = this.findByCardId(user.getCardID());
            usr.setPhone(phone.toString());
            usr.save();
        } catch (UserNotFoundException e) {
            Toast.makeText(rootContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void updateUser(User user, String lastName, String firstName, String phone) {
        try {
            // Same lookup as updatePhone; all three fields are replaced, even with empty strings.
            User usr = this.findByCardId(user.getCardID());
            usr.setPhone(phone);
            usr.setFirstName(firstName);
            usr.setLastName(lastName);

            usr.save();
        } catch (UserNotFoundException e) {
            Toast.makeText(rootContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public List<User> findClosestPdv(double lat, double lng) {
        // Returns every user whose type is exactly "POS".
        return User.find(User.class, "type = ?", "POS");
    }

    @Override
    public void updateTag(String oldTag, String newTag) throws DuplicatedTagException {
        try {
            // This DuplicatedTagException is not caught by the catch below, so it reaches the
            // caller; only a missing old tag is turned into a toast. An empty or null newTag
            // passes the duplicate check.
            if (this.duplicatedTag(newTag)) {
                throw new DuplicatedTagException("N° de TAG existe déja !");
            }
            User usr = this.findByTag(oldTag);
            usr.setTagID(newTag);
            usr.save();
            Toast.makeText(rootContext, "N°Tag mis à jour!", Toast.LENGTH_LONG).show();
        } catch (UserNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(rootContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public User findByTag(String tagId) throws UserNotFoundException {
        // Uses the same LIKE rules as findByCardId: ASCII case is ignored, and % and _ act as
        // wildcards.
        List<User> list = User.find(User.class, "tag_id like ?", tagId);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            throw new UserNotFoundException("Utilisateur non trouvable");
        }
    }

    @Override
    public void setDriverStateAs(String cardId, String state) {
        try {
            User user = this.findByCardId(cardId);
            user.setDriverState(state);
            user.save();
        } catch (UserNotFoundException e) {
            Toast.makeText(rootContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean duplicatedCard(String cardId) {
        boolean flag = false;

        try {
            this.findByCardId(cardId);
            flag = true;
        } catch (UserNotFoundException e) {
            flag = false;
        }

        return flag;
    }

    @Override
    public List<String> allAgents() {
        // Builds "First - Last" labels for every user with role "Agent de depot", in the form that
        // findAgentRelatedto parses back.
        List<User> byRole = this.findByRole("Agent de depot");
        List<String> agents = new ArrayList<>();

        for (User u: byRole) {
            agents.add(u.getFirstName() + NAME_SEPARATOR + u.getLastName());
        }

        return agents;
    }

    @Override
    public List<String> allDrivers() {
        // Builds the same labels for users with role "Camionneur".
        List<User> byRole = this.findByRole("Camionneur");
        List<String> agents = new ArrayList<>();

        for (User u: byRole) {
            agents.add(u.getFirstName() + NAME_SEPARATOR + u.getLastName());
        }

        return agents;
    }

    @Override
    public User findAgentRelatedto(String name, String depositary) throws UserNotFoundException {
        // Splits a label made by allAgents, e.g. "Ana - Diaz" gives first name "Ana" and last name
        // "Diaz"; a label without " - " throws ArrayIndexOutOfBoundsException.
        String[] split = name.split(" - ");
        String fn = split[0];
        String ln = split[1];

        // All three conditions must hold for a row to match: first name, last name and depositary.
        List<User> list = Select.from(User.class)
                .where(
                        Condition.prop("first_name").eq(fn),
                        Condition.prop("last_name").eq(ln),
                        Condition.prop("depositary").eq(depositary)
                ).list();
        if (list.size() > 0) {
            return list.get(0);
        } else {
            throw new UserNotFoundException("Utilisateur non trouvable");
        }
    }

    @Override
    public void updateCardId(String oldCardId, String newCardId) throws DuplicatedCardException {
        try {
            // Works like updateTag: a clash with newCardId propagates to the caller, while a
            // missing oldCardId only shows a toast. Because duplicatedCard matches with LIKE, a
            // new number that differs only in case from an existing one counts as taken.
            if (this.duplicatedCard(newCardId))
                throw new DuplicatedCardException("Le N° de Carte existe déja !");

            User user = this.findByCardId(oldCardId);

            user.setCardID(newCardId);
            user.save();

            Toast.makeText(rootContext, "N° de Carte modifié !", Toast.LENGTH_LONG).show();
        } catch (UserNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(rootContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public User updateUserByTag(Map<String, String> entry_value) {
        User user = null;
        try {
            // The map's tag both selects the row and is written back, so this method cannot change
            // a tag; it returns null, after a toast, when no row has that tag.
            user = this.findByTag(entry_value.get("tagID"));
            // The form holds no login, password or points: the stored ones stay.
            String username = user.getUsername();
            double points = user.getPoints();
            user = this.bindValuesToUser(entry_value, user.getPassword(), user);
            user.setUsername(username);
            user.setPoints(points);
            user.save();
        } catch (UserNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(rootContext, "Vous essayez de modifier un PDV qui n'exite pas!", Toast.LENGTH_LONG).show();
        }
        return user;
    }

    @Override
    public void syncUser(User user) {

    }

    @Override
    public List<User> getNotPersistedUsers() {
        // Selects users whose status is "waiting"; the seeder writes "done", so seeded users never
        // appear here.
        return Select.from(User.class)
                .where(Condition.prop("status").eq("waiting"))
                .list();
    }

    @Override
    public User findByCardOrTag(String code) throws UserNotFoundException {
        // Uses =, so unlike findByCardId and findByTag, both columns match exactly and
        // case-sensitively; a code equal to one user's card and another user's tag returns
        // whichever row comes first.
        List<User> list = User.find(User.class, "card_id = ? OR tag_id = ?", code, code);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            throw new UserNotFoundException("Utilisateur non trouvable");
        }
    }
}
