/*
 * Turns a task object into a persisted transaction and runs it: createTransaction stores the
 * transaction and one step row per step instance, prepare fills the task, and submit hands a
 * RunningTask to the task pool and registers it in the running map, where cancel finds it.
 * RunningTask walks the task's sorted step methods, saving the task and its position before each
 * one; concurrent steps fan out to the step pool, and the end status, together with the failed or
 * cancelled hooks, is written when the walk stops. Task classes are scanned once by reflection
 * into cached TaskModels. start must run before createTransaction, and dispose sets stopping so
 * that tasks cut short keep their saved state for the next refresh event to resume.
 */
package com.torrerio.icloud.impl;

import com.google.common.base.Preconditions;
import com.torrerio.common.base.NamedThreadFactory;
import com.torrerio.icloud.api.Cancelled;
import com.torrerio.icloud.api.ConcurrentCount;
import com.torrerio.icloud.api.Except;
import com.torrerio.icloud.api.Expect;
import com.torrerio.icloud.api.Failed;
import com.torrerio.icloud.api.LifeCycle;
import com.torrerio.icloud.api.ProcessAllTransient;
import com.torrerio.icloud.api.Reset;
import com.torrerio.icloud.api.Step;
import com.torrerio.icloud.api.TaskExecutor;
import com.torrerio.icloud.api.TransactionContext;
import com.torrerio.icloud.commontypes.TransactionIDs;
import com.torrerio.icloud.commontypes.TransactionInfo;
import com.torrerio.icloud.commontypes.TransactionSetting;
import com.torrerio.icloud.commontypes.TransactionStep;
import com.torrerio.icloud.commontypes.TransactionStepSetting;
import com.torrerio.icloud.dao.TransactionDao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Runs a task as a transaction on a thread of its own. Before it runs, the task gets its {@link TransactionIDs}
 * (through its {@code setTransactionIDs(TransactionIDs)}), the transaction context in its {@link Except} fields,
 * the beans of this context in its transient fields when its class is {@link ProcessAllTransient}, and in the
 * setters marked {@link Expect}. Its {@link Step} methods then run by their order; a concurrent step runs once per
 * index below the value of the {@link ConcurrentCount} method, all at the same time. When a step throws, the
 * {@link Failed} methods run; when the task is cancelled, the {@link Cancelled} methods run, after the step that
 * runs ends (at once when the step is interruptable). The transaction, its steps and their status are kept by the
 * {@link TransactionDao}, and so is the task (serialized) before each step: once iManager has started again, a task
 * it stopped in goes on with the step it stopped in after its {@link Reset} methods ran, or fails when that step is
 * not interruptable.
 */
public class TaskExecutorImpl implements TaskExecutor, LifeCycle, BeanFactoryAware,
		ApplicationListener<ContextRefreshedEvent> {

	private static final Logger logger = LoggerFactory.getLogger(TaskExecutorImpl.class);
	/**
	 * Stored as the error of a task that cannot go on after a restart, and used as the failure of
	 * a step that cannot run again.
	 */
	private static final String INTERRUPTED = "The task was interrupted: iManager stopped while it ran";
	/**
	 * Shared by every executor and filled on first use of a task class.
	 */
	private static final Map<Class<?>, TaskModel> models = new ConcurrentHashMap<Class<?>, TaskModel>();

	/**
	 * Keyed by transaction id; an entry lives from submit until its RunningTask ends.
	 */
	private final Map<String, RunningTask> running = new ConcurrentHashMap<String, RunningTask>();
	/**
	 * Lets only the first refresh event resume stored tasks, even though a context can be
	 * refreshed more than once.
	 */
	private final AtomicBoolean resumed = new AtomicBoolean();
	private TransactionDao transactionDao;
	private TransactionContext transactionContext;
	private ListableBeanFactory beanFactory;
	private ExecutorService taskThreads;
	private ExecutorService stepThreads;
	/** while iManager stops, the tasks that run are left as they are, to go on when it starts again */
	private volatile boolean stopping;

	public void setTransactionDao(TransactionDao transactionDao) {
		this.transactionDao = transactionDao;
	}

	public void setTransactionContext(TransactionContext transactionContext) {
		this.transactionContext = transactionContext;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = (ListableBeanFactory) beanFactory;
	}

	@Override
	public synchronized void start() {
		// A second start does nothing; after dispose the pools are null, so start builds new ones.
		if (taskThreads != null) {
			return;
		}
		// Cleared so that tasks run after a restart end normally instead of being left unfinished.
		stopping = false;
		taskThreads = Executors.newCachedThreadPool(new NamedThreadFactory("TaskExecutor.task"));
		stepThreads = Executors.newCachedThreadPool(new NamedThreadFactory("TaskExecutor.step"));
	}

	/** Once the context is ready, the tasks iManager stopped in go on. */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		if (!resumed.compareAndSet(false, true)) {
			return;
		}
		// A task that fails to resume is marked ERROR and the loop goes on with the next one.
		for (TransactionDao.TaskState state : transactionDao.getUnfinishedTasks()) {
			try {
				resume(state);
			} catch (RuntimeException e) {
				logger.warn("cannot resume the task of transaction {}: {}", state.id, e.toString(), e);
				transactionDao.updateStatus(state.id, TransactionStep.StepStatus.ERROR, INTERRUPTED);
			}
		}
	}

	@Override
	public void stop() {
		dispose();
	}

	@Override
	public synchronized void dispose() {
		if (taskThreads != null) {
			// Set before shutdownNow interrupts the task threads, so their RunningTasks see it and
			// leave their records to be resumed instead of ending them as cancelled or failed.
			stopping = true;
			taskThreads.shutdownNow();
			stepThreads.shutdownNow();
			taskThreads = null;
			stepThreads = null;
		}
	}

	@Override
	public TransactionIDs createTransaction(TransactionSetting setting, Serializable task) {
		// Null entries inside stepSettings are allowed and give a step with no instances.
		Preconditions.checkArgument(setting != null && setting.stepSettings != null, "no transaction setting");
		Preconditions.checkArgument(task != null, "no task");
		// Builds the model first, so a class with a step that has bad parameters is rejected
		// before anything is stored.
		TaskModel model = model(task.getClass());
		ExecutorService threads;
		synchronized (this) {
			threads = taskThreads;
		}
		Preconditions.checkState(threads != null, "the task executor is not started");

		long now = System.currentTimeMillis();
		TransactionIDs ids = new TransactionIDs();
		ids.transactionID = newId();
		ids.timelineId = new long[] { transactionDao.insertTimeline() };
		ids.stepContentIds = new String[setting.stepSettings.length][];

		TransactionInfo transaction = new TransactionInfo();
		transaction.id = ids.transactionID;
		transaction.description = LocaleMessages.format(setting.description);
		transaction.taskType = task.getClass().getSimpleName();
		transaction.status = TransactionStep.StepStatus.PENDING;
		transaction.timelineId = ids.timelineId[0];
		transaction.createTime = now;
		transaction.updateTime = now;
		transaction.steps = new ArrayList<TransactionStep>();
		for (int i = 0; i < setting.stepSettings.length; i++) {
			TransactionStepSetting stepSetting = setting.stepSettings[i];
			// A negative taskCount counts as 0; stepSettings {taskCount 2, null, taskCount 1} give
			// stepContentIds [[a, b], [], [c]] and three step rows.
			int count = stepSetting == null ? 0 : Math.max(0, stepSetting.taskCount);
			String description = stepSetting == null ? null : LocaleMessages.format(stepSetting.description);
			ids.stepContentIds[i] = new String[count];
			for (int j = 0; j < count; j++) {
				TransactionStep step = new TransactionStep();
				step.id = newId();
				step.stepIndex = i;
				step.taskIndex = j;
				step.description = description;
				step.status = TransactionStep.StepStatus.PENDING;
				step.updateTime = now;
				ids.stepContentIds[i][j] = step.id;
				transaction.steps.add(step);
			}
		}
		transactionDao.insertTransaction(transaction);

		prepare(task, model, ids.clone());
		// A new task starts at step 0 with no failure carried over.
		submit(threads, new RunningTask(ids.transactionID, task, model, 0, null));
		return ids.clone();
	}

	private void submit(ExecutorService threads, RunningTask runningTask) {
		// Registered before execute, so cancel can reach the task at once and the task's own
		// removal in its finally always comes after this put.
		running.put(runningTask.id, runningTask);
		try {
			threads.execute(runningTask);
		} catch (RuntimeException e) {
			// When the pool refuses the task, the entry is dropped and the transaction marked
			// ERROR before the exception goes back to the caller.
			running.remove(runningTask.id);
			transactionDao.updateStatus(runningTask.id, TransactionStep.StepStatus.ERROR, e.toString());
			throw e;
		}
	}

	/** Goes on with a task iManager stopped in, or fails it when its step cannot run again. */
	private void resume(TransactionDao.TaskState state) {
		TransactionInfo transaction = transactionDao.getTransaction(state.id);
		// Bytes that cannot be read give null, and the transaction is marked ERROR below.
		Object task = state.task == null ? null : deserialize(state.task);
		if (transaction == null || task == null) {
			transactionDao.updateStatus(state.id, TransactionStep.StepStatus.ERROR, INTERRUPTED);
			return;
		}
		TaskModel model = model(task.getClass());
		prepare(task, model, ids(transaction));
		// A stored position past the last step is clamped to the step count; for example 5 with
		// three steps becomes 3, no step runs and the task ends DONE.
		int position = Math.min(state.position, model.steps.size());
		Step step = position < model.steps.size() ? TaskModel.step(model.steps.get(position)) : null;
		Throwable failure = null;
		// A step that is not interruptable cannot run again, so the task skips straight to its
		// failed hooks and ends ERROR with the INTERRUPTED message.
		if (step != null && !step.interruptable()) {
			failure = new IllegalStateException(INTERRUPTED);
		} else {
			// Reset hooks run unsorted, in the order the class scan found them; the first one that
			// throws stops the rest and fails the task the same way.
			for (Method reset : model.resetHooks) {
				try {
					invoke(reset, task);
				} catch (Exception e) {
					failure = e;
					break;
				}
			}
		}
		logger.info("transaction {} ({}) goes on from step {}{}", state.id, transaction.taskType, position,
				failure == null ? "" : " to fail");
		ExecutorService threads;
		synchronized (this) {
			threads = taskThreads;
		}
		submit(threads, new RunningTask(state.id, task, model, position, failure));
	}

	/**
	 * Rebuilds the ids from the stored steps, grouped by stepIndex in stored order; steps with
	 * stepIndex 0, 0, 2 give [[a, b], [], [c]].
	 */
	private static TransactionIDs ids(TransactionInfo transaction) {
		TransactionIDs ids = new TransactionIDs();
		ids.transactionID = transaction.id;
		ids.timelineId = new long[] { transaction.timelineId };
		int sets = 0;
		for (TransactionStep step : transaction.steps) {
			sets = Math.max(sets, step.stepIndex + 1);
		}
		List<List<String>> contentIds = new ArrayList<List<String>>();
		for (int i = 0; i < sets; i++) {
			contentIds.add(new ArrayList<String>());
		}
		for (TransactionStep step : transaction.steps) {
			contentIds.get(step.stepIndex).add(step.id);
		}
		ids.stepContentIds = new String[sets][];
		for (int i = 0; i < sets; i++) {
			ids.stepContentIds[i] = contentIds.get(i).toArray(new String[0]);
		}
		return ids;
	}

	private static byte[] serialize(Object task) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream output = new ObjectOutputStream(bytes);
			output.writeObject(task);
			output.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			// Returns null, so the state saved for that step holds no task and a resume after a
			// restart marks the transaction ERROR.
			logger.debug("{} cannot be kept: {}", task.getClass().getName(), e.toString());
			return null;
		}
	}

	private static Object deserialize(byte[] bytes) {
		try (ObjectInputStream input = new ClassLoaderObjectInputStream(new ByteArrayInputStream(bytes))) {
			return input.readObject();
		} catch (IOException | ClassNotFoundException e) {
			logger.warn("a kept task cannot be read: {}", e.toString());
			return null;
		}
	}

	/** reads the classes of tasks with the class loader of the executor (the web application's) */
	private static final class ClassLoaderObjectInputStream extends ObjectInputStream {
		ClassLoaderObjectInputStream(InputStream input) throws IOException {
			super(input);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
			try {
				// Loads without initializing the class, and falls back to the default resolution
				// when this loader does not know the name.
				return Class.forName(description.getName(), false, TaskExecutorImpl.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				return super.resolveClass(description);
			}
		}
	}

	/**
	 * Asks a running task to stop. It stops after the step that runs, at once when that step is interruptable.
	 *
	 * @return false when no task of this transaction runs
	 */
	public boolean cancel(String transactionId) {
		// A null id or a transaction with no running task gives false.
		RunningTask task = transactionId == null ? null : running.get(transactionId);
		return task != null && task.cancel();
	}

	private void prepare(Object task, TaskModel model, TransactionIDs ids) {
		try {
			// Every task class must have this setter; without it the task can neither start nor
			// resume.
			Method setter = model.transactionIdsSetter;
			if (setter == null) {
				throw new IllegalArgumentException(task.getClass().getName()
						+ " has no setTransactionIDs(TransactionIDs)");
			}
			setter.invoke(task, ids);
			for (Field field : model.contextFields) {
				// The context is set only into Except fields whose type it is an instance of; the
				// others stay as they are.
				if (field.getType().isInstance(transactionContext)) {
					field.set(task, transactionContext);
				}
			}
			for (Field field : model.beanFields) {
				Object bean = findBean(field.getType(), field.getName());
				if (bean != null) {
					field.set(task, bean);
				}
			}
			for (Method method : model.expectedSetters) {
				// The bean name comes from the setter: setUserDao looks for userDao when several
				// beans have the type.
				Object bean = findBean(method.getParameterTypes()[0], propertyName(method));
				if (bean != null) {
					method.invoke(task, bean);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			// Reports the exception the setter threw rather than its reflection wrapper.
			throw new IllegalStateException(e.getCause());
		}
	}

	private Object findBean(Class<?> type, String name) {
		// Primitives, arrays and java.* types such as String or List are never looked up as beans.
		if (type.isPrimitive() || type.isArray() || type.getName().startsWith("java.")) {
			return null;
		}
		// Only singletons are considered; factory beans may be initialized to learn their type.
		String[] names = beanFactory.getBeanNamesForType(type, false, true);
		// A single bean of the type is used whatever its name; with several, only one with the
		// member's name is used.
		if (names.length == 1) {
			return beanFactory.getBean(names[0]);
		}
		if (Arrays.asList(names).contains(name)) {
			return beanFactory.getBean(name);
		}
		if (names.length > 1) {
			logger.warn("{} beans of type {} and none named {}: not injected", names.length, type.getName(), name);
		} else {
			logger.debug("no bean of type {} for {}", type.getName(), name);
		}
		return null;
	}

	private static String propertyName(Method setter) {
		String name = setter.getName();
		// A method named just "set" keeps its name.
		return name.startsWith("set") && name.length() > 3 ? StringUtils.uncapitalize(name.substring(3)) : name;
	}

	private static String newId() {
		// 32 hexadecimal characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static TaskModel model(Class<?> type) {
		// Two threads may build the same model at once; both models are alike and the later put
		// wins.
		TaskModel model = models.get(type);
		if (model == null) {
			model = new TaskModel(type);
			models.put(type, model);
		}
		return model;
	}

	/** What the executor uses of a task class: its steps, hooks and the members it fills. */
	private static final class TaskModel {
		final List<Method> steps = new ArrayList<Method>();
		final List<Method> failedHooks = new ArrayList<Method>();
		final List<Method> cancelledHooks = new ArrayList<Method>();
		final List<Method> resetHooks = new ArrayList<Method>();
		final List<Method> expectedSetters = new ArrayList<Method>();
		final List<Field> contextFields = new ArrayList<Field>();
		final List<Field> beanFields = new ArrayList<Field>();
		Method concurrentCount;
		Method transactionIdsSetter;

		TaskModel(Class<?> type) {
			boolean allTransient = AnnotationUtils.findAnnotation(type, ProcessAllTransient.class) != null;
			Set<String> signatures = new HashSet<String>();
			// Walks from the class up through its superclasses; the signature set keeps only the
			// most derived declaration of an overridden method, so it is collected once.
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					if (method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())
							|| !signatures.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
						continue;
					}
					collect(method);
				}
				for (Field field : c.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					// Static and final fields are never filled.
					if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
						continue;
					}
					// An Except field is never filled with a bean, even when it is also transient.
					if (field.isAnnotationPresent(Except.class)) {
						field.setAccessible(true);
						contextFields.add(field);
					} else if (allTransient && Modifier.isTransient(modifiers)) {
						field.setAccessible(true);
						beanFields.add(field);
					}
				}
			}
			// The sort is stable, so steps with equal order keep the order in which the scan found
			// them.
			Collections.sort(steps, new Comparator<Method>() {
				@Override
				public int compare(Method m1, Method m2) {
					return Integer.compare(step(m1).order(), step(m2).order());
				}
			});
			sortByOrder(failedHooks, Failed.class);
			sortByOrder(cancelledHooks, Cancelled.class);
		}

		private void collect(Method method) {
			Class<?>[] parameters = method.getParameterTypes();
			// A step takes nothing or a single int, the index of a concurrent instance; any other
			// signature fails the model.
			if (AnnotationUtils.findAnnotation(method, Step.class) != null) {
				Preconditions.checkArgument(parameters.length == 0
						|| (parameters.length == 1 && parameters[0] == int.class), "step %s takes no index", method);
				steps.add(accessible(method));
			}
			if (AnnotationUtils.findAnnotation(method, Failed.class) != null && parameters.length == 0) {
				failedHooks.add(accessible(method));
			}
			if (AnnotationUtils.findAnnotation(method, Cancelled.class) != null && parameters.length == 0) {
				cancelledHooks.add(accessible(method));
			}
			if (AnnotationUtils.findAnnotation(method, Reset.class) != null && parameters.length == 0) {
				resetHooks.add(accessible(method));
			}
			// A later match replaces an earlier one, so with several the one found last in the
			// walk up the hierarchy is used.
			if (AnnotationUtils.findAnnotation(method, ConcurrentCount.class) != null && parameters.length == 0) {
				concurrentCount = accessible(method);
			}
			if (AnnotationUtils.findAnnotation(method, Expect.class) != null && parameters.length == 1) {
				expectedSetters.add(accessible(method));
			}
			// Keeps the first match, the most derived declaration.
			if (transactionIdsSetter == null && "setTransactionIDs".equals(method.getName()) && parameters.length == 1
					&& parameters[0] == TransactionIDs.class) {
				transactionIdsSetter = accessible(method);
			}
		}

		static Step step(Method method) {
			return AnnotationUtils.findAnnotation(method, Step.class);
		}

		int concurrentCount(Object task) throws Exception {
			Preconditions.checkState(concurrentCount != null, "%s has concurrent steps but no @ConcurrentCount",
					task.getClass().getName());
			// The method must return a Number; 4 runs instances 0 to 3.
			return ((Number) invoke(concurrentCount, task)).intValue();
		}

		private static Method accessible(Method method) {
			method.setAccessible(true);
			return method;
		}

		private static void sortByOrder(List<Method> hooks, final Class<? extends Annotation> type) {
			Collections.sort(hooks, new Comparator<Method>() {
				@Override
				public int compare(Method m1, Method m2) {
					return Integer.compare(order(m1), order(m2));
				}

				private int order(Method method) {
					Annotation annotation = AnnotationUtils.findAnnotation(method, type);
					// Only Failed and Cancelled are passed in as the annotation type.
					return annotation instanceof Failed ? ((Failed) annotation).order()
							: ((Cancelled) annotation).order();
				}
			});
		}
	}

	/**
	 * Unwraps the reflection wrapper so that callers, and the recorded failure message, see the
	 * task's own exception.
	 */
	private static Object invoke(Method method, Object task, Object... args) throws Exception {
		try {
			return method.invoke(task, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw e;
		}
	}

	private final class RunningTask implements Runnable {
		private final String id;
		private final Object task;
		private final TaskModel model;
		/**
		 * Index into model.steps where the walk begins: 0 for a new task, the saved position for a
		 * resumed one.
		 */
		private final int firstStep;
		/**
		 * When not null, no step runs and the task goes straight to the end handling with this
		 * failure.
		 */
		private final Throwable restoredFailure;
		private volatile boolean cancelRequested;
		private volatile boolean finished;
		private volatile Thread thread;
		/**
		 * Read by cancel on another thread to decide whether to interrupt.
		 */
		private volatile Step currentStep;

		RunningTask(String id, Object task, TaskModel model, int firstStep, Throwable restoredFailure) {
			this.id = id;
			this.task = task;
			this.model = model;
			this.firstStep = firstStep;
			this.restoredFailure = restoredFailure;
		}

		@Override
		public void run() {
			thread = Thread.currentThread();
			Throwable failure = restoredFailure;
			int position = firstStep;
			if (failure == null) {
				try {
					for (; position < model.steps.size(); position++) {
						// Cancellation is seen only between steps; a step that runs is stopped
						// only by the interrupt from cancel.
						if (cancelRequested) {
							break;
						}
						Method method = model.steps.get(position);
						Step step = TaskModel.step(method);
						currentStep = step;
						// Saves the position before the step runs, so a restart re-enters this
						// very step; a task that is not Serializable is saved as null.
						byte[] state = task instanceof Serializable ? serialize(task) : null;
						transactionDao.updateTaskState(id, position, state);
						transactionDao.updateCurrentStep(id, step.transactionStepIndex());
						runStep(method, step);
					}
				} catch (Throwable e) {
					// Catches every Throwable, including the interrupt from a cancel or from
					// shutdownNow.
					failure = e;
				} finally {
					currentStep = null;
				}
			}
			try {
				// Clears a pending interrupt so that it does not disturb the DAO calls and hooks
				// below.
				Thread.interrupted();
				// DONE only when the walk reached the end; a cancel seen between steps breaks out
				// with position below the step count.
				if (failure == null && position == model.steps.size()) {
					end(TransactionStep.StepStatus.DONE, null);
				} else if (stopping) {
					logger.info("transaction {} is left to go on when iManager starts again", id);
				} else if (cancelRequested) {
					runHooks(model.cancelledHooks);
					end(TransactionStep.StepStatus.CANCELLED, null);
				} else {
					logger.warn("task {} of transaction {} failed: {}", task.getClass().getSimpleName(), id,
							String.valueOf(failure), failure);
					runHooks(model.failedHooks);
					end(TransactionStep.StepStatus.ERROR, reason(failure));
				}
			} catch (RuntimeException e) {
				logger.error("cannot record the end of transaction " + id, e);
			} finally {
				// Marks the task finished so a late cancel returns false; a repeated cancel while
				// it runs still returns true.
				finished = true;
				running.remove(id);
				thread = null;
			}
		}

		boolean cancel() {
			if (finished) {
				return false;
			}
			cancelRequested = true;
			Step step = currentStep;
			// Interrupts only between steps or during an interruptable step; any other step runs
			// to its end, and the walk then stops on the flag.
			if (step == null || step.interruptable()) {
				Thread t = thread;
				if (t != null) {
					t.interrupt();
				}
			}
			return true;
		}

		private void runStep(Method method, Step step) throws Exception {
			if (!step.isConcurrent()) {
				// A non-concurrent step that takes an index gets 0.
				invoke(method, task, method.getParameterTypes().length == 1 ? new Object[] { 0 } : new Object[0]);
				return;
			}
			// The count is asked each time the step runs; 0 submits nothing and the step succeeds
			// at once.
			int count = model.concurrentCount(task);
			List<Future<?>> instances = new ArrayList<Future<?>>(count);
			for (int i = 0; i < count; i++) {
				final int index = i;
				instances.add(stepThreads.submit(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						invoke(method, task, index);
						return null;
					}
				}));
			}
			Exception failure = null;
			try {
				// Waits for every instance even after one fails; the first failure in index order
				// is thrown and the rest are dropped.
				for (Future<?> instance : instances) {
					try {
						instance.get();
					} catch (ExecutionException e) {
						if (failure == null) {
							// An Error cause stays wrapped in its ExecutionException.
							failure = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
						}
					}
				}
			} catch (InterruptedException e) {
				for (Future<?> instance : instances) {
					// Interrupts running instances only for an interruptable step; otherwise
					// cancel only stops instances that have not started.
					instance.cancel(step.interruptable());
				}
				throw e;
			}
			if (failure != null) {
				throw failure;
			}
		}

		/**
		 * A failing hook is logged and the remaining hooks still run.
		 */
		private void runHooks(List<Method> hooks) {
			for (Method hook : hooks) {
				try {
					invoke(hook, task);
				} catch (Exception e) {
					logger.warn("{} of transaction {} failed: {}", hook.getName(), id, e.toString(), e);
				}
			}
		}

		private void end(TransactionStep.StepStatus status, String error) {
			transactionDao.updateStatus(id, status, error);
		}

		/** the message of what failed; without one, the message of the first step that reported an error */
		private String reason(Throwable failure) {
			// Takes the first non-blank message along the cause chain.
			for (Throwable t = failure; t != null; t = t.getCause()) {
				if (StringUtils.isNotBlank(t.getMessage())) {
					return t.getMessage();
				}
			}
			// Falls back to the first step stored as ERROR with a message, in stored order.
			TransactionInfo transaction = transactionDao.getTransaction(id);
			if (transaction != null && transaction.steps != null) {
				for (TransactionStep step : transaction.steps) {
					if (TransactionStep.StepStatus.ERROR.equals(step.status) && StringUtils.isNotBlank(step.message)) {
						return step.message;
					}
				}
			}
			// Last resort, for example "NullPointerException"; null when there is no failure.
			return failure == null ? null : failure.getClass().getSimpleName();
		}
	}
}
