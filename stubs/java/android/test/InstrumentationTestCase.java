/*
 * Stand-in for android.test.InstrumentationTestCase, which the Android platform jar used here
 * (android-all) does not hold. CameraDao extends it and calls none of its members, so it is empty.
 */
package android.test;

/**
 * Android's class extends JUnit's TestCase; this extends Object.
 */
public class InstrumentationTestCase {
}
