/*
 * Carries a contact's display name, data value, local id and email address between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor handle the four strings in
 * the same order, so they must be changed together. synced is not part of the parcel.
 */
package com.alvator.nautamessenger;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactSimpleData implements android.os.Parcelable{
    public String contact_name;
    public String contact_data;

    public String local_id;
    public String mail;
    /**
     * Not written to the parcel, so it is null in any copy rebuilt through CREATOR.
     */
    Integer synced;

    public ContactSimpleData(String local_id, String c_data, String c_name)
    {
        this.local_id = local_id;
        contact_name = c_name;
        contact_data = c_data;
    }
    /**
     * Only contact_data is set; the name, id and mail stay null until assigned.
     */
    public ContactSimpleData(String c_data)
    {
        contact_data = c_data;
    }
    /**
     * Reads the fields in exactly the order writeToParcel writes them; any mismatch would swap
     * field values.
     */
    ContactSimpleData(Parcel in){
        contact_name = in.readString();
        contact_data = in.readString();
        local_id = in.readString();
        mail = in.readString();
    }
    public static final Creator<ContactSimpleData> CREATOR = new Creator<ContactSimpleData>() {
        @Override
        public ContactSimpleData createFromParcel(Parcel in) {
            return new ContactSimpleData(in);
        }

        @Override
        public ContactSimpleData[] newArray(int size) {
            return new ContactSimpleData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contact_name);
        dest.writeString(contact_data);
        dest.writeString(local_id);
        dest.writeString(mail);
    }
}
