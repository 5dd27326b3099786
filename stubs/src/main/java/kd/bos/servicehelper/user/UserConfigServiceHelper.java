// Stand-in for the host platform (kd.bos): a user's saved settings (such as report column visibility), kept with the run's data.
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {
    public static void setSetting(long userId, String key, String value) {
        host.Store.get().userSettings().put(key, value);
    }

    public static String getSetting(long userId, String key) {
        return host.Store.get().userSettings().get(key);
    }
}
