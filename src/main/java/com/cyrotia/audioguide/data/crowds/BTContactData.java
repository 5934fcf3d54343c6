/*
 * A plain holder of one contact's four string fields; in this class only time and data1 have
 * setters, while data2 and data3 have only getters.
 */
package com.cyrotia.audioguide.data.crowds;

/** A Bluetooth contact: when it was seen (time), the device (data1), "sent" or null (data2) and extra data (data3). */
public class BTContactData {

    private String time;
    private String data1;
    private String data2;
    private String data3;

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getData1() { return data1; }
    public void setData1(String data1) { this.data1 = data1; }
    public String getData2() { return data2; }
    public String getData3() { return data3; }
}
