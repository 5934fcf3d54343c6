/*
 * A plain holder with one public field and no behavior.
 */
package chat;

/**
 * An internet connection offered on a Wi-Fi network (Wifi.inetConns): the provider that sells
 * it. The Wi-Fi ticket list reads providerId.
 */
public class ChatHotel {

    public String providerId;
}
