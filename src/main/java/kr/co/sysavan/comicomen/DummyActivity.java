/*
 * Subclass of the shared DummyActivity, registered as "dummy", with no behavior of its own.
 */
package kr.co.sysavan.comicomen;

public class DummyActivity extends kr.co.sysavan.comico.ui.DummyActivity
{

}
