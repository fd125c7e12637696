/*
 * Maps the two registration codes it knows to text; any other code gives null, which callers must
 * allow for.
 */
package cn.jpush.android.service;

// The text of a registration error code.
final class RegistrationErrors {
    static String describe(int code) {
        switch (code) {
            case 1006:
                return "registration refused for now: the service waits a day";
            case 1007:
                return "device id refused: the service registers with another";
            default:
                return null;
        }
    }
}
