// Stand-in for the host platform (kd.bos): the Base64 (Java serialization) form of objects, as the login module offers it.
package kd.bos.login.actions;

public class SerializationUtils {
    public static String serializeToBase64(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value);
    }

    public static Object deSerializeFromBase64(String text) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }
}
