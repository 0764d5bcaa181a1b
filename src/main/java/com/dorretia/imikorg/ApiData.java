package com.dorretia.imikorg;

/**
 * Where and how the app reaches its backend. The domain is the backend stand-in in stubs/, on
 * this machine's loopback address.
 */
public class ApiData {

    static String apiDomain() {
        return "http://127.0.0.1:18080";
    }

    static String apiDirectory() {
        return "api";
    }

    // request_code of every request
    static String apiKey() {
        return "imikorg-request-key";
    }

    // Basic認証
    static String authUser() {
        return "imikorg";
    }

    static String authPassword() {
        return "imikorg-pass";
    }
}
