/*
 * Holds one account's identity, credential strings, session flags, location and last error as a
 * mutable value object. The eight-argument constructor builds a logged-in, not-yet-located user
 * with an empty error. The no-argument constructor leaves every field at its Java default.
 * Location can only be filled through setLocated, and equality and hashing use the id alone.
 */
package com.calvezo.app.api.model;

public class User {
    private int mId;
    private String mEmail;
    private String mNickname;
    private String mPlainPassword;

    private String mPassword;
    private String mBcamHash;
    private String mFilmonjsHash;
    private boolean mLoggedIn;
    private boolean mLocated;
    private boolean mDvrEnabled;
    private String mLocationCountryCode;
    private String mLocationCity;
    private String mError;

    public User() {
    }

    public User(int id, String email, String nickname, String plainPassword, String password,
                        String bcamHash, String filmonjsHash, boolean dvrEnabled) {
        mId = id;
        mEmail = email;
        mNickname = nickname;
        mPlainPassword = plainPassword;
        mPassword = password;
        mBcamHash = bcamHash;
        mFilmonjsHash = filmonjsHash;
        mDvrEnabled = dvrEnabled;
        // A user built with full account data starts as logged in and unlocated; callers change
        // these flags later with setLoggedIn and setLocated.
        mLoggedIn = true;
        mLocated = false;
        // An empty string means no error; isError needs mError to be non-null, which holds here
        // but not after the no-argument constructor until setError is called.
        mError = "";
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getPlainPassword() {
        return mPlainPassword;
    }

    public void setPlainPassword(String plainPassword) {
        mPlainPassword = plainPassword;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getBcamHash() {
        return mBcamHash;
    }

    public void setBcamHash(String bcamHash) {
        mBcamHash = bcamHash;
    }

    public String getFilmonjsHash() {
        return mFilmonjsHash;
    }

    public void setFilmonjsHash(String filmonjsHash) {
        mFilmonjsHash = filmonjsHash;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void setLoggedIn(boolean logged) {
        mLoggedIn = logged;
    }

    /**
     * Any non-empty message counts as an error, so setError("") clears it.
     */
    public boolean isError() {
        return mError.length() > 0;
    }

    public String getError() {
        return mError;
    }

    public void setError(String error) {
        mError = error;
    }

    public boolean isDvrEnabled() {
        return mDvrEnabled;
    }

    public boolean isLocated() {
        return mLocated;
    }

    /**
     * Both values must be non-null and non-empty, otherwise the call does nothing and keeps the
     * earlier location and flag, so this method never turns a located user back into an unlocated
     * one.
     */
    public void setLocated(String countryCode, String city) {
        if (countryCode != null && countryCode.length() > 0 && city != null && city.length() > 0) {
            mLocationCountryCode = countryCode;
            mLocationCity = city;
            mLocated = true;
        }
    }

    public String getLocationCountryCode() {
        return mLocationCountryCode;
    }

    public String getLocationCity() {
        return mLocationCity;
    }

    @Override
    public String toString() {
        // Joins the fields with single spaces in a fixed order; null fields print as "null".
        return getId() + " " + getEmail() + " " + getNickname() + " " + getPlainPassword() +
                " " + getPassword() + " " + getBcamHash() + " " + getFilmonjsHash() + " "
                + isDvrEnabled() + " " + getError();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof User))
            return false;

        final User user = (User) o;

        // Only the id is compared, so objects with the same id but different emails or flags are
        // equal; hashCode returns that id to stay consistent.
        return mId == user.mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }

}
