/*
 * Checks how ParalExecService orders, skips, finishes and cancels NavTask objects, each test on a
 * service built with one thread. Task bodies append to the shared list order, and the assertions
 * compare that list with the sequence the service should produce. Each test builds its tasks, adds
 * them, calls start and then clear. The tests built with true read their results right after start
 * returns, while the one built with false polls order first.
 */
package com.qualatra.navicop.common.parallel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ParalExecServiceTest {

	/**
	 * JUnit 4 makes a new test instance for each test method, so every test starts with an empty
	 * list.
	 */
	private final List<String> order = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Name and priority are set after the anonymous class is built, so getName() inside run
	 * reports the name given here.
	 */
	private NavTask task(final String name, int priority, final boolean fail) {
		NavTask t = new NavTask() {
			@Override
			public void run() {
				order.add(getName());
				// The name is appended before the throw, so a failing task still shows up in
				// order.
				if (fail)
					throw new IllegalStateException("failed " + getName());
			}
		};
		t.setName(name);
		t.setPriority(priority);
		return t;
	}

	@Test
	public void runsByPriorityAndDependencyFirst() throws Exception {
		ParalExecService service = new ParalExecService(1, true);
		NavTask low = task("low", 1, false);
		NavTask high = task("high", 5, false);
		NavTask mid = task("mid", 3, false);
		NavTask dep = task("dep", 0, false);
		// mid cannot run until dep has run.
		mid.addDependentTask(dep);
		for (NavTask t : new NavTask[] { low, high, mid, dep })
			service.addNavTask(t);

		service.start();

		// With one thread, high (5) runs first; mid (3) outranks low (1) but waits for dep, which
		// runs ahead of low despite its priority of 0.
		assertEquals(List.of("high", "dep", "mid", "low"), order);
		// dep counts as a completed task, so the total is 4.
		assertEquals(4, service.getCompleteTaskCount());
		service.clear();
	}

	@Test
	public void taskWhoseDependencyFailedNeverRuns() throws Exception {
		ParalExecService service = new ParalExecService(1, true);
		NavTask parent = task("parent", 5, false);
		NavTask broken = task("broken", 1, true);
		parent.addDependentTask(broken);
		service.addNavTask(parent);
		service.addNavTask(broken);

		service.start();

		// Since broken failed, parent's body never runs and only broken appears in order.
		assertEquals(List.of("broken"), order);
		assertEquals(NavTask.STATUS.EXE_FAILURE, broken.getStatus());
		assertTrue(broken.getException() instanceof IllegalStateException);
		assertEquals(NavTask.STATUS.DPT_FAILURE, parent.getStatus());
		service.clear();
	}

	@Test
	public void throwingEndHookRunsOnce() throws Exception {
		ParalExecService service = new ParalExecService(1, true);
		NavTask ending = new NavTask() {
			@Override
			public void run() {
				order.add("run");
			}

			@Override
			public void onEndExecute(ExecuteContext context) {
				order.add("end");
				// The exception from the end hook leaves the status at SUCCESS, and "end" appears
				// exactly once.
				throw new IllegalStateException("end hook");
			}
		};
		service.addNavTask(ending);

		service.start();

		assertEquals(List.of("run", "end"), order);
		assertEquals(NavTask.STATUS.SUCCESS, ending.getStatus());
		service.clear();
	}

	@Test
	public void reflectiveTaskTakesBoxedSupertypeAndNullArguments() throws Exception {
		ParalExecService service = new ParalExecService(1, true);
		List<String> list = new ArrayList<String>();
		// The service calls list.add(0, "x") by reflection, so the argument 0 has to match the int
		// parameter of add.
		NavTask first = service.addNavTask(list, "add", 0, "x");
		// The cast passes one null argument instead of a null varargs array, so add(Object) is
		// called with null.
		NavTask second = service.addNavTask(list, "add", (Object) null);

		service.start();

		assertEquals(NavTask.STATUS.SUCCESS, first.getStatus());
		assertEquals(NavTask.STATUS.SUCCESS, second.getStatus());
		assertEquals(Arrays.asList("x", null), list);
		service.clear();
	}

	@Test
	public void stopTaskEndsARunningTask() throws Exception {
		ParalExecService service = new ParalExecService(1, false);
		NavTask looping = new NavTask() {
			@Override
			public void run() {
				order.add("started");
				// The loop checks wantStop every 20 ms and leaves only after stopTask has been
				// called.
				while (!wantStop()) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				}
				order.add("stopped");
			}
		};
		service.addNavTask(looping);
		service.start();
		// Waits up to 100 × 20 ms = 2 s for the body to start, so that stopTask hits a running
		// task.
		for (int i = 0; i < 100 && order.isEmpty(); i++)
			Thread.sleep(20);

		assertEquals(NavTask.STATUS.CANCELED, service.stopTask(looping, null));

		// "stopped" is already in the list when stopTask returns, so the call waits for run to
		// leave its loop.
		assertEquals(List.of("started", "stopped"), order);
		assertEquals(NavTask.STATUS.CANCELED, looping.getStatus());
		assertTrue(service.isOver());
		service.clear();
	}
}
