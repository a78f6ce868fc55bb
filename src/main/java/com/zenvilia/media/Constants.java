/*
 * Holds the backend service's base address as a shared string constant.
 */
package com.zenvilia.media;

public class Constants {
    public final static String BACKEND_URL = "https://api.service.example/";

}
