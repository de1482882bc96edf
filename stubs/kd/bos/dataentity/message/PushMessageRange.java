// Stand-in for the platform's push message scopes.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage
}
