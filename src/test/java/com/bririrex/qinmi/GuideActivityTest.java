/*
 * Drives the guide: the pager and the dot row each hold three items, and paging to the last page
 * moves the selected dot from the first to the third. The start button on that page then opens
 * login and closes the guide.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The guide. */
public class GuideActivityTest extends AppTestCase {

	/**
	 * Returns the drawable resource the i-th dot image was built from, so selected and unselected
	 * dots are told apart by resource id rather than by pixels.
	 */
	private static int dot(ViewGroup dots, int i) {
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void threePagesWithDotsAndStartOpensLogin() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = guide.findViewById(R.id.viewPager);
		ViewGroup dots = guide.findViewById(R.id.slideDotView);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertEquals(R.drawable.dot_select, dot(dots, 0));
		pager.setCurrentItem(2);
		// The dots may change after the page switch, so the test waits on the third dot before
		// checking the first one.
		waitFor("page 3", () -> dot(dots, 2) == R.drawable.dot_select);
		assertEquals(R.drawable.dot_unselect, dot(dots, 0));
		// The start button sits on the last of the guide's page views, index 2.
		guide.pages[2].findViewById(R.id.start_btn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}
}
