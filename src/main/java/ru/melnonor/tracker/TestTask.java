/*
 * Thread that logs a heartbeat every second until close sets its flag or an interrupt breaks its
 * sleep.
 */
package ru.melnonor.tracker;

class TestTask extends Thread
{
/**
 * Set from another thread by close and checked once per loop.
 */
private boolean done = false;

TestTask()
{}

void close()
{
	Dbg.d(Tag.TAG, "TestTask "+this+": close");
	done = true;
}

public @Override
void run()
{
	Dbg.d(Tag.TAG, "TestTask "+this+": run enter");

	try
	{
		while(!done)
		{
			Thread.sleep(1000);
			Dbg.d(Tag.TAG, "TestTask "+this+": alive");
		}
	}
	catch (InterruptedException e)
	{
		Dbg.d(Tag.TAG, "TestTask "+this+": interrupted");
	}

	Dbg.d(Tag.TAG, "TestTask "+this+": run exit");
}

}
