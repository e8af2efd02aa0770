/*
 * Runnable that opens ChannelConfig.wapUrl through the MIDlet's platformRequest, marks the canvas
 * linked and exits; an exception skips the remaining steps.
 */
package jdev;

import unnamed.ChannelConfig;

final class PlatformLinkTask implements Runnable
{
	private DataUtil target;

	PlatformLinkTask(DataUtil canvas)
	{
		target = canvas;
	}

	public final void run()
	{
		try
		{
			CatMID.instance.platformRequest(ChannelConfig.wapUrl);
			DataUtil.markLinked(target, true);
			CatMID.exitApp();
			return;
		}
		catch (Exception ignored)
		{
		}
	}
}
