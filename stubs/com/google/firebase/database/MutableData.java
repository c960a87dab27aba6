// Stand-in for the Firebase Realtime Database SDK's MutableData, for running the app under
// Robolectric: the data a transaction handler reads and replaces.
package com.google.firebase.database;

public class MutableData {
    Object data;

    MutableData(Object data) {
        this.data = data;
    }

    public Object getValue() {
        return Mapper.toJava(data);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.fromPlain(data, valueType);
    }

    public void setValue(Object value) {
        data = Mapper.toPlain(value, System.currentTimeMillis());
    }
}
