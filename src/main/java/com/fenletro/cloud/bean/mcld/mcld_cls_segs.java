/*
 * Serializable holder of two int ids, long start and end times, and flag values.
 */
package com.fenletro.cloud.bean.mcld;

import java.io.Serializable;
import java.util.List;

public class mcld_cls_segs implements Serializable {
		public int seg_id;
		public int cluster_id;
		public long start_time;
		public long end_time;
		public int flag;
		public List<Integer> flags;
}
