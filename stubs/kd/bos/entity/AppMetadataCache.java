// Stand-in for the platform's app metadata cache: an app's id is its number here.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfoByNumber(String number) {
        return new AppInfo(number);
    }
}
