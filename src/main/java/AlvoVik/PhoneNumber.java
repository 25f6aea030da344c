package AlvoVik;

/**
 * A phone on file for the user, as the server lists it.
 */
public class PhoneNumber {
    public final String number;
    public final PhoneType type;
    public final String countryCode;

    public PhoneNumber(String number, PhoneType type, String countryCode) {
        this.number = number;
        this.type = type;
        this.countryCode = countryCode;
    }
}
