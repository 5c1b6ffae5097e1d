/*
 * Plain Sugar record for one member. Each field is private and reached through a getter and setter
 * pair with no checks, so nothing in the class keeps fields consistent with each other. The
 * exception is status: it has a setter but no getter, and the constructor writes it before any
 * setter can run.
 */
package com.dratevio.clubtotalgaz.Model;

import com.orm.SugarRecord;

/**
 * Local record of a member: a driver, a depot agent, a commercial or a point of sale.
 * A new record starts as "waiting", the status of rows the sync still has to send.
 */
public class User extends SugarRecord<User> {

    private String username;
    private String password;
    private String role;
    /**
     * cardID, tagID and rootCardId are three separate strings; the class never copies one into
     * another or checks that they match.
     */
    private String cardID;
    private String tagID;
    private String type;
    private String status;
    private String firstName;
    private String lastName;
    private String depositary;
    private String phone;
    private String city;
    private String cin;
    private String address;
    /**
     * lat, lng and points are primitives, so a record whose setters were never called holds 0.0 in
     * each, and a real zero can't be told apart from an unset value.
     */
    private double lat;
    private double lng;
    private double points;
    private String driverState;
    /**
     * The token is stored and returned exactly as given; the class neither creates nor checks it.
     */
    private String token;
    private String rootCardId;

    /**
     * Each instance built through this constructor starts as waiting; setStatus is the only other
     * line in the class that writes status.
     */
    public User() {
        this.status = "waiting";
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getCardID() {
        return cardID;
    }

    public void setCardID(String cardID) {
        this.cardID = cardID;
    }

    public String getTagID() {
        return tagID;
    }

    public void setTagID(String tagID) {
        this.tagID = tagID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * No getter pairs with this setter, so nothing in this class reads status back once it is set.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDepositary() {
        return depositary;
    }

    public void setDepositary(String depositary) {
        this.depositary = depositary;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCin() {
        return cin;
    }

    public void setCin(String cin) {
        this.cin = cin;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getPoints() {
        return points;
    }

    public void setPoints(double points) {
        this.points = points;
    }

    public String getDriverState() {
        return driverState;
    }

    public void setDriverState(String driverState) {
        this.driverState = driverState;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRootCardId() {
        return rootCardId;
    }

    public void setRootCardId(String rootCardId) {
        this.rootCardId = rootCardId;
    }
}
