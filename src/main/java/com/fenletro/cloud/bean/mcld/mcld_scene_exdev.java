/*
 * Serializable entry of a scene: an accessory's id, name, type and flag.
 */
package com.fenletro.cloud.bean.mcld;

import java.io.Serializable;

/**
 * Plain holder whose fields are read and written directly, without checks.
 */
public class mcld_scene_exdev implements Serializable {
	public int type;
	public int flag;
	public String id;
	public String name;
}
