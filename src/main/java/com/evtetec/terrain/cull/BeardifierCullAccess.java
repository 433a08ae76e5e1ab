package com.evtetec.terrain.cull;

import com.evtetec.terrain.ColumnFilter;

/**
 * Access to the column filter attached to a Beardifier.
 */
public interface BeardifierCullAccess {
	/**
	 * Returns the filter that belongs to this Beardifier.
	 */
	ColumnFilter omg$columnFilter();
}
