package com.fenletro.cloud.bean.mcld;

import java.io.Serializable;

/**
 * An accessory of a device, used only as the element type of AccessoryAdapter's list.
 */
public class mcld_exdev implements Serializable {
}
