/*
 * Runs one attempt for CrackCanvas on its own thread, storing success when the renderer returns 4,
 * then clearing running so runCrack resumes.
 */
package jdev;

final class CrackTask implements Runnable
{
	private CrackCanvas owner;

	CrackTask(CrackCanvas canvas)
	{
		owner = canvas;
	}

	public final void run()
	{
		try
		{
			owner.setMessage("==申请破解==");

			int result = owner.dialog.attempt(owner.title, owner.detail);
			owner.success = result == 4;

			owner.setMessage("破解" + (owner.success ? "成功" : "失败"));
			owner.running = false;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
