/*
 * Maintenance reply; device maps to a type without fields, so only its presence is kept.
 */
package com.pelvinor.cloud.utilities.response.test;

import com.google.gson.annotations.SerializedName;

public class MaintainResponse extends BaseResponse {

    @SerializedName("device")
    public MaintainDevice device;

    public class MaintainDevice {
    }
}
