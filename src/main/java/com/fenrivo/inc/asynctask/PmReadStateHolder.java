/*
 * Pairs a list item with its message data while the pair waits in PmReadStateController's queue.
 */
package com.fenrivo.inc.asynctask;

import com.fenrivo.bean.PmData;
import com.fenrivo.views.PmListItem;

class PmReadStateHolder {
	PmListItem pmItem;
	PmData data;
}
