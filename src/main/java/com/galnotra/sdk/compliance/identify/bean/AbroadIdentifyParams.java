/*
 * Immutable holder of the eight identity fields a player enters, passed around as IIdentifyParams.
 * Only name and idNumber come through that interface; reading the other six needs this class.
 */
package com.galnotra.sdk.compliance.identify.bean;

import com.galnotra.sdk.compliance.identify.interfaces.IIdentifyParams;

/**
 * The identity a player gives for the Vietnam real-name check.
 */
public class AbroadIdentifyParams implements IIdentifyParams {

    /**
     * Each field is set once in the constructor, unchecked, and may be null.
     */
    private final String name, birth, idNumber, sex, idNumberPlace, idNumberDate, email, phone;

    public AbroadIdentifyParams(String name, String birth, String idNumber, String sex, String idNumberPlace,
                                String idNumberDate, String email, String phone) {
        this.name = name;
        this.birth = birth;
        this.idNumber = idNumber;
        this.sex = sex;
        this.idNumberPlace = idNumberPlace;
        this.idNumberDate = idNumberDate;
        this.email = email;
        this.phone = phone;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getBirth() {
        return birth;
    }

    @Override
    public String getIdNumber() {
        return idNumber;
    }

    public String getSex() {
        return sex;
    }

    public String getIdNumber_place() {
        return idNumberPlace;
    }

    public String getIdNumber_date() {
        return idNumberDate;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
