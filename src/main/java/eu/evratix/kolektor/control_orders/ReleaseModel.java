/*
 * Wraps DocumentType, a fixed id, name, type and dir that Android can flatten into a Parcel and
 * rebuild, so it can be passed between screens. writeToParcel and the Parcel constructor are the
 * two halves of that round trip, and toString supplies the label for list widgets.
 */
package eu.evratix.kolektor.control_orders;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the document type model. Only the nested DocumentType is used; it travels between
 * activities in Intent extras.
 */
public class ReleaseModel {

    public static class DocumentType implements Parcelable {

        private int id;
        private String name;
        private int type;
        private int dir;

        public DocumentType(int id, String name, int type, int dir) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.dir = dir;
        }

        /**
         * Reads in the same order writeToParcel writes: id, name, type, dir. Changing either order
         * alone would put values into the wrong fields.
         */
        protected DocumentType(Parcel in) {
            id = in.readInt();
            name = in.readString();
            type = in.readInt();
            dir = in.readInt();
        }

        /**
         * Android looks up this public static field by name to rebuild instances from a Parcel.
         */
        public static final Creator<DocumentType> CREATOR = new Creator<DocumentType>() {
            @Override
            public DocumentType createFromParcel(Parcel in) {
                return new DocumentType(in);
            }

            @Override
            public DocumentType[] newArray(int size) {
                return new DocumentType[size];
            }
        };

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        public int getDir() {
            return dir;
        }

        @Override
        public int describeContents() {
            // Zero says the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeInt(type);
            dest.writeInt(dir);
        }

        // Spinners show the type through ArrayAdapter, which uses toString().
        @Override
        public String toString() {
            return name;
        }
    }
}
