/*
 * Serializable scene: a name and its list of mcld_scene_exdev entries.
 */
package com.fenletro.cloud.bean.mcld;

import java.io.Serializable;
import java.util.List;

/**
 * Plain holder whose fields are read and written directly, without checks.
 */
public class mcld_scene implements Serializable {
	public String name;
	public List<mcld_scene_exdev> scene_exdevs;
}
