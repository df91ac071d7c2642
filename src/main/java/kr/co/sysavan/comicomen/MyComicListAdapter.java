/*
 * Subclass of MyComicListItem that passes the activity and the set of failed cover ids straight to
 * its superclass constructor.
 */
package kr.co.sysavan.comicomen;

import java.util.HashSet;

import kr.co.sysavan.comico.ui.MyComicListItem;

public class MyComicListAdapter extends MyComicListItem {
	public MyComicListAdapter(MyComicActivity activity, HashSet<String> failedCoverIds) { super(activity, failedCoverIds); }
}
