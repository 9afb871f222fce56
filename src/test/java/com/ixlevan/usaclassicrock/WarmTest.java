package com.ixlevan.usaclassicrock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class WarmTest {
  @Test public void warm() { assertEquals("USA Classic Rock", RuntimeEnvironment.getApplication().getString(R.string.app_name)); }
}
