package com.norbetia.job;

import static org.junit.Assert.assertEquals;

import com.norbetia.AppCase;
import com.norbetia.system.Constant;

import org.junit.Test;

public class LoadJobTest extends AppCase {

	@Test
	public void j3FirstLoginReachesMain() {
		login(NUMBER, PASSWORD);
		assertEquals("张伟", Constant.sUserName);
	}
}
