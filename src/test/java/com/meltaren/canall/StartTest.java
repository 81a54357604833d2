package com.meltaren.canall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meltaren.canall.views.HomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/**
	 * The launcher runs the shipped startup script, which sets the home background and button,
	 * and its timer goes home to the first view.
	 */
	@Test
	public void launcherShowsTheFirstView() throws Exception
	{
		Home home = TestApp.start();
		HomeView homeView = HomeView.pHomeView;

		assertEquals("home.xml", homeView.m_CurrentKey);
		assertNotNull(TestApp.findText(homeView.m_CurrentView, "Welcome to Canall"));
		assertNotNull(TestApp.findText(homeView.m_CurrentView, "Visit the site"));
		assertTrue(homeView.containsView(homeView.mHomeBackground));
		assertEquals("Home", homeView.m_HomeButton.getText().toString());
		assertTrue(home.findViewById(R.id.home_parent) != null);
	}
}
