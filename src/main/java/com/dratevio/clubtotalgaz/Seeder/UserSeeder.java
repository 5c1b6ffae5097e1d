/*
 * Inserts three fixed users, with roles commercial, Camionneur and Agent de depot, each with its
 * own login. make() turns every record from createRecords into a User field by field, marks it
 * "done" and saves it. Each call therefore adds three more rows.
 */
package com.dratevio.clubtotalgaz.Seeder;

import com.dratevio.clubtotalgaz.Model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSeeder extends Seeder {
    @Override
    public void make() {
        List<Map<String, String>> records = this.createRecords();

        // Keys here are capitalised ("CardID"), unlike the "cardID" keys that
        // UserRepository.bindValuesToUser reads, so these maps are applied by hand. Role and
        // driver state are copied rather than derived, because every record has type "none", which
        // getRole would turn into an empty role.
        for (Map<String, String> record: records) {
            User user = new User();

            user.setCardID(record.get("CardID"));
            user.setType(record.get("Type"));
            user.setTagID(record.get("TagID"));
            user.setAddress(record.get("Address"));
            // Lng, Lat and Points must be numeric strings; every record uses "0", which parses to
            // 0.0.
            user.setLng(Double.valueOf(record.get("Lng")));
            user.setLat(Double.valueOf(record.get("Lat")));
            user.setPoints(Double.valueOf(record.get("Points")));
            user.setDepositary(record.get("Depositary"));
            user.setDriverState(record.get("DriverState"));
            user.setRole(record.get("Role"));
            user.setCin(record.get("Cin"));
            user.setCity(record.get("City"));
            user.setFirstName(record.get("FirstName"));
            user.setLastName(record.get("LastName"));
            user.setPhone(record.get("Phone"));
            user.setUsername(record.get("Username"));
            user.setPassword(record.get("Password"));
            // "done" keeps seeded users out of UserRepository.getNotPersistedUsers, which selects
            // status "waiting".
            user.setStatus("done");
            user.save();
        }

    }

    /**
     * Returns the three records in insertion order. The driver starts in "sortie", which matches
     * what getDriverState gives new Camionneur users, and the other two use "none".
     */
    private List<Map<String, String>> createRecords() {
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> record1 = new HashMap<>();
        Map<String, String> record2 = new HashMap<>();
        Map<String, String> record3 = new HashMap<>();

        // users
        record1.put("CardID", "0000x1");
        record1.put("Type", "none");
        record1.put("TagID", "0000x0");
        record1.put("Address", "Bd Zerktouni, Casablanca");
        record1.put("Lng", "0");
        record1.put("Lat", "0");
        record1.put("Points", "0");
        record1.put("Depositary", "none");
        record1.put("DriverState", "none");
        record1.put("Role", "commercial");
        record1.put("Cin", "X000000");
        record1.put("City", "Casablanca");
        record1.put("FirstName", "Sample");
        record1.put("LastName", "Commercial");
        record1.put("Phone", "0600000000");
        record1.put("Username", "test");
        record1.put("Password", "test");


        record2.put("CardID", "0002");
        record2.put("Type", "none");
        record2.put("TagID", "0002");
        record2.put("Address", "Bd Anoual, Casablanca");
        record2.put("Lng", "0");
        record2.put("Lat", "0");
        record2.put("Points", "0");
        record2.put("Depositary", "none");
        record2.put("DriverState", "sortie");
        record2.put("Role", "Camionneur");
        record2.put("Cin", "X000000");
        record2.put("City", "Casablanca");
        record2.put("FirstName", "Jim");
        record2.put("LastName", "Gordon");
        record2.put("Phone", "0600000000");
        record2.put("Username", "driver");
        record2.put("Password", "driver");


        record3.put("CardID", "0001");
        record3.put("Type", "none");
        record3.put("TagID", "0001");
        record3.put("Address", "Bd Abdelmoumen, Casablanca");
        record3.put("Lng", "0");
        record3.put("Lat", "0");
        record3.put("Points", "0");
        record3.put("Depositary", "none");
        record3.put("DriverState", "none");
        record3.put("Role", "Agent de depot");
        record3.put("Cin", "X000000");
        record3.put("City", "Casablanca");
        record3.put("FirstName", "Barry");
        record3.put("LastName", "Allen");
        record3.put("Phone", "0600000000");
        record3.put("Username", "agent");
        record3.put("Password", "agent");

        list.add(record1);
        list.add(record2);
        list.add(record3);

        return list;
    }
}
