package com.brivonex.commonlib;

/**
 * The SDK's entry types. LLWCallback is what a game hands to ThirdSDK.showDialog.
 */
public class LLWApi {
    public interface LLWCallback {
    }
}
