package jdev;

import javax.microedition.midlet.MIDlet;

import unnamed.ChannelConfig;

final class PlatformLinkTask implements Runnable
{
	private DataUtil target;

	PlatformLinkTask(DataUtil formReference)
	{
		target = formReference;
	}

	public final void run()
	{
		try
		{
			((MIDlet) CatMID.instance).platformRequest(ChannelConfig.wapUrl);
			DataUtil.markLinked(target, true);
			CatMID.exitApp();
			return;
		}
		catch (Exception ignored)
		{
		}
	}
}
