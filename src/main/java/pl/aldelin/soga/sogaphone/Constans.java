package pl.aldelin.soga.sogaphone;

public class Constans {

    /**
     * MainActivity reads the server address from this file under the "TCP" key.
     */
    public static final String SharedPrefsFileName = "Parametry";
    /**
     * The same key is the intent extra PhoneService reads its address from.
     */
    public static final String TcpAddrParamName = "TCP";
    /**
     * The port the desktop program listens on for the caller's number.
     */
    public static final int TcpPort = 8585;
}
