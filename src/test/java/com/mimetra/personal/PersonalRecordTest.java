/*
 * Checks the three-tab resident record opened from the room list. The base tab shows the server's
 * data, with the ID number and mobile partly masked, and the situation and management tabs show
 * names for the seeded codes. A second test holds the photo download with a semaphore, to check
 * that the base tab renders before its photo arrives. A third test checks that the contraception
 * row and picker appear only for a woman, and that an edit to it shows after reopening.
 */
package com.mimetra.personal;

import static com.mimetra.personal.PersonalHost.*;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.mimetra.wtgrid2.Device;
import com.mimetra.wtgrid2.R;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalRecordTest {

	/**
	 * Ids of two seeded residents: sex 2 for the woman, sex 1 for the man.
	 */
	private static final int WOMAN = 9601;
	private static final int MAN = 9602;
	private BackendServer server;

	@Test
	public void roomListOpensTheThreeTabRecordWithTheServersData() throws Exception {
		server = Device.prepare();
		seed(server, WOMAN, "王芳", 2);
		Device.signIn();

		PersonalDetailActivity record = record("王芳");
		Activity base = tab(record);
		assertEquals("王芳", text(base, R.id.d_personalname));
		assertEquals("女", text(base, R.id.d_sex));
		assertEquals("汉族", text(base, R.id.ethnic));
		// Masking keeps the first six and last four digits of the ID number and the first seven
		// digits of the mobile.
		assertEquals("320102********0018", text(base, R.id.d_personalnumber));
		assertEquals("1391234****", text(base, R.id.d_personaltel));
		assertEquals("退休", text(base, R.id.d_personalstyle));
		assertEquals("户主", text(base, R.id.d_relation));

		// The radio button switches the tab host; tab() has to be called after the click to get
		// the new tab's content.
		record.findViewById(R.id.RadioButton1).performClick();
		Activity situation = tab(record);
		assertEquals("个人信息", text(situation, R.id.title));
		assertEquals("退休", text(situation, R.id.s_personalstyle));
		assertEquals("13912345678", text(situation, R.id.s_personaltel));
		assertEquals("空巢老人", text(situation, R.id.s_oldageservice));

		record.findViewById(R.id.RadioButton2).performClick();
		Activity management = tab(record);
		assertEquals("管理信息", text(management, R.id.title));
		assertEquals("正式党员", text(management, R.id.communisttype));
		// The party-member row is visible because the seeded CommunistTypeID shows as 正式党员.
		assertEquals(View.VISIBLE, management.findViewById(R.id.l_communist).getVisibility());
		assertEquals("4050", text(management, R.id.difficult));
	}

	@Test
	public void theBaseTabShowsWhileThePhotoIsStillComing() throws Exception {
		server = Device.prepare();
		seed(server, WOMAN, "王芳", 2);
		Device.signIn();

		PersonalDetailActivity record = record("王芳");
		// heldPhotos(1) blocks one photo download until the permit is released, so the tab opens
		// while its photo is pending.
		Semaphore photo = Device.heldPhotos(1);
		final ImageView picture = (ImageView) tab(record).findViewById(R.id.d_personalpic);
		// No drawable yet: the tab did not wait for the photo before showing.
		assertEquals(null, picture.getDrawable());
		photo.release();
		Device.waitFor(() -> picture.getDrawable() != null);
		// The decoded picture is 20 pixels wide once the held download completes.
		assertEquals(20, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void contraceptionIsShownAndEditedForWomenOnly() throws Exception {
		server = Device.prepare();
		seed(server, WOMAN, "王芳", 2);
		seed(server, MAN, "李强", 1);
		Device.signIn();
		Device.startService();

		PersonalDetailActivity man = record("李强");
		man.findViewById(R.id.RadioButton2).performClick();
		// For the man, both the management tab's row and the editor's picker are gone.
		assertEquals(View.GONE, tab(man).findViewById(R.id.l_birthprotection).getVisibility());
		assertEquals(View.GONE, editor(man, R.id.RadioButton2).findViewById(R.id.choosebirthprotection).getVisibility());

		// After saving, the record is reopened from the list, so the values shown come from
		// storage and not from the editor.
		Activity modify = editor(record("王芳"), R.id.RadioButton2);
		pick(modify, R.id.choosebirthprotection, "上环");
		modify.findViewById(R.id.title_btn1).performClick();
		PersonalDetailActivity woman = record("王芳");
		woman.findViewById(R.id.RadioButton2).performClick();
		Activity management = tab(woman);
		assertEquals(View.VISIBLE, management.findViewById(R.id.l_birthprotection).getVisibility());
		assertEquals("上环", text(management, R.id.birthprotection));
		assertEquals("上环", text(editor(woman, R.id.RadioButton2), R.id.add_birthprotection));
	}
}
