/*
 * Holds one taal's name, matra count, bol, premium flag, tempo list and favorite flag. It builds
 * resource names from text by replacing runs of whitespace with underscores and lowercasing. It
 * implements Parcelable so a Taal can be passed in a Bundle or Intent, which means writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package com.evderio.rhythmpaid.d;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Arrays;

public class Taal implements Parcelable {

    String name;
    int matra;
    String bol;
    boolean premium;
    /**
     * More than one entry makes hasMultipleTempos true, which turns on the tempo badge in
     * TaalAdapter.
     */
    int[] tempos;

    @Expose
    boolean isFav;

    public Taal(){

    }

    public String getName() {
        return name;
    }

    public String getResourceName(){
        //name would be something like: Teen Taal
        //we want to replace all spaces with underscores and make lower case
        return name.replaceAll("\\s+","_").toLowerCase();
    }

    /**
     * For a note of "Low C" this returns tanpura_low_c; a run of several spaces becomes a single
     * underscore.
     */
    public String tanpuraResourceName(String note){
        //replace all spaces in the note with underscores and make lower case
        return "tanpura_" + note.replaceAll("\\s+","_").toLowerCase();
    }

    public void setIsFav(boolean b){
        this.isFav = b;
    }

    public boolean hasMultipleTempos(){
        return tempos.length > 1;
    }

    public int getMatra() {
        return matra;
    }

    public String getBol() {
        return bol;
    }

    public boolean getIsFav(){
        return isFav;
    }

    @Override
    public String toString() {
        return "Taal{" +
                "name='" + name + '\'' +
                ", matra=" + matra +
                ", bol='" + bol + '\'' +
                ", premium=" + premium +
                ", tempo=" + Arrays.toString(tempos) +
                '}';
    }

    //Parcelable stuff
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.matra);
        dest.writeString(this.bol);
        // Booleans are written as one byte, 1 or 0, and read back as true for any nonzero byte.
        dest.writeByte(this.premium ? (byte) 1 : (byte) 0);
        dest.writeIntArray(this.tempos);
        dest.writeByte((byte) (this.isFav ? 1 : 0));
    }

    protected Taal(Parcel in) {
        this.name = in.readString();
        this.matra = in.readInt();
        this.bol = in.readString();
        this.premium = in.readByte() != 0;
        // createIntArray reads the length-prefixed array that writeIntArray wrote, so this read
        // must stay fifth to match the write order.
        this.tempos = in.createIntArray();
        this.isFav = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Taal> CREATOR = new Parcelable.Creator<Taal>() {
        @Override
        public Taal createFromParcel(Parcel source) {
            return new Taal(source);
        }

        @Override
        public Taal[] newArray(int size) {
            return new Taal[size];
        }
    };
}
