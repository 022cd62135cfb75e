/*
 * Extends the simple contact with a sync timestamp, server id, account flag and sync state, and
 * carries all of them through a Parcel after the superclass fields.
 */
package com.alvator.nautamessenger;

import android.os.Parcel;

/**
 * A contact as stored in the database, with its sync and account state.
 */
public class ContactData extends ContactSimpleData {
    public String timestamp;
    public String server_id;
    public boolean has_account;

    public ContactData(String local_id, String c_data, String c_name) {
        super(local_id, c_data, c_name);
    }

    /**
     * Reads in exactly the order writeToParcel writes, after the superclass part; changing one
     * side without the other misaligns every later field.
     */
    ContactData(Parcel in) {
        super(in);
        timestamp = in.readString();
        server_id = in.readString();
        has_account = in.readInt() == 1;
        // readValue and writeValue keep null, so an unset synced value survives the round trip.
        synced = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<ContactData> CREATOR = new Creator<ContactData>() {
        @Override
        public ContactData createFromParcel(Parcel in) {
            return new ContactData(in);
        }

        @Override
        public ContactData[] newArray(int size) {
            return new ContactData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(timestamp);
        dest.writeString(server_id);
        // The boolean travels as an int: 1 for true, 0 for false.
        dest.writeInt(has_account ? 1 : 0);
        dest.writeValue(synced);
    }
}
