/*
 * Watches processes as they start and, where Flyway is supported, collects the Flyway configs of
 * the modules a run involves, filtered by enablement and active profiles. For each run with
 * matching configs it attaches a process listener that scans console output. A success message
 * refreshes migration history for each data source whose URL matches a config. Recognised
 * exception text is gathered line by line and recorded per config URL. Configs are collected in a
 * non-blocking background read action, except for the test executor, which collects them
 * synchronously.
 */
package com.intellij.flyway.core.run

import com.intellij.database.dataSource.localDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.execution.ExecutionListener
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.flyway.core.exception.FlywayStartExceptionInfo
import com.intellij.flyway.core.exception.FlywayStartExceptionsHolder
import com.intellij.flyway.core.history.FlywayHistoryStateService
import com.intellij.flyway.core.util.FlywayHelper
import com.intellij.flyway.core.util.FlywayInfoProviderEP
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.regex.Pattern

class FlywayExecutionListener(val project: Project): ExecutionListener {

  /**
   * Special executorId: with it, [processStarted] walks through all modules in the project.
   */
  companion object {
    const val TEST_EXECUTOR_ID = "TestFlywayExecutor"
  }

  /**
   * Normal runs take their info from the first extension provider that returns non-null; if none
   * does, nothing is attached. The listener is added only when the background read action
   * succeeds, and that work is dropped if the project is disposed first.
   */
  override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
    if (executorId == TEST_EXECUTOR_ID) {
      // Test executor collects the configs synchronously
      val testInfo = FlywayRunConfigurationInfoProvider.FlywayRunConfigurationInfo(project, ProjectUtil.getModules(project).toList(), emptyList())
      val flywayConfigs = getFlywayConfigs(testInfo)
      if (flywayConfigs.isEmpty()) return
      handler.addProcessListener(MyProcessListener(project, flywayConfigs))
      return
    }
    val info = FlywayRunConfigurationInfoProvider.EP_NAME.extensionList.firstNotNullOfOrNull { provider ->
      provider.getInfo(env)
    } ?: return
    ReadAction.nonBlocking { getFlywayConfigs(info) }
      .expireWith(project)
      .submit(AppExecutorUtil.getAppExecutorService())
      .onSuccess { flywayConfigs ->
        if (flywayConfigs.isEmpty()) return@onSuccess
        handler.addProcessListener(MyProcessListener(project, flywayConfigs))
      }
  }

  private fun getFlywayConfigs(info: FlywayRunConfigurationInfoProvider.FlywayRunConfigurationInfo): List<FlywayProjectConfigs> {
    if (!FlywayHelper.isFlywaySupported(info.project)) return emptyList()
    // Every module is offered to every info provider, and each result pair's second element is the
    // config; after filtering, only the first config for each URL is kept.
    return info.modules
      .asSequence()
      .flatMap { module -> FlywayInfoProviderEP.all().flatMap { provider ->
        provider.getFlywayConfigsForModule(module)
      } }
      .map { it.second }
      .filter {
        // Disabled configs pass only when the run forces them on. For profiles: null accepts any
        // profile, an empty list accepts only configs with no profile, and ["dev"] accepts only
        // profile "dev".
        if (it.isEnabled || info.isForceEnabled) {
          val activeProfiles = info.activeProfiles
          when {
            activeProfiles == null -> true
            activeProfiles.isEmpty() -> it.profile == null
            else -> it.profile in activeProfiles
          }
        } else false
      }
      .distinctBy { it.url }
      .toList()
  }

  private class MyProcessListener(val project: Project, val flywayConfigs: List<FlywayProjectConfigs>) : ProcessListener {

    /**
     * Counts lines read while an exception still needs more log text, so an incomplete exception
     * is eventually abandoned.
     */
    private var lineAfterExceptionCounter = 0
    private var exceptionInfo: FlywayStartExceptionInfo? = null
    /**
     * Once set, all later output is ignored, so history is refreshed at most once per process.
     */
    private var isFlywayStartedSuccessfully = false
    private val log = Logger.getInstance(FlywayExecutionListener::class.java)
    /**
     * One alternative includes its trailing space and the other its leading space, so either must
     * appear in the output text with that spacing.
     */
    private val successPattern = Pattern.compile("Successfully applied ([0-9]*) migrations? | is up to date. No migration necessary.")

    /**
     * Clears exceptions stored for these URLs so a new run starts without stale errors; configs
     * with no URL are skipped.
     */
    init {
      flywayConfigs.forEach {
        FlywayStartExceptionsHolder.getInstance(project).clearException(it.url?.withoutParameters() ?: return@forEach)
      }
    }

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      if (isFlywayStartedSuccessfully) return

      if (successPattern.matcher(event.text).find()) {
        isFlywayStartedSuccessfully = true
        flywayConfigs.forEach {
          val dsUrl = it.url?.withoutParameters() ?: return@forEach
          // URLs are compared with parameters stripped on both sides; configs with no URL or no
          // matching data source are skipped.
          val dsUid = DbPsiFacade.getInstance(project).dataSources.find { ds ->
            ds.localDataSource?.url?.withoutParameters() == dsUrl
          }?.uniqueId ?: return@forEach
          FlywayHistoryStateService.getInstance(project).refresh(dsUid, it)
        }
      } else if (exceptionInfo != null) {
        log.debug("Next text: ${event.text}")
        exceptionInfo!!.addLogMessage(event.text)
        if (!exceptionInfo!!.needMoreLogs()) {
          notifyAboutException()
        } else if (lineAfterExceptionCounter++ > 100) {
          exceptionInfo = null
          lineAfterExceptionCounter = 0
        }
      } else {
        // Each line without a pending exception is checked for the start of a new one.
        exceptionInfo = FlywayStartExceptionInfo.getExceptionInfo(flywayConfigs, event.text)
        if (exceptionInfo != null) {
          lineAfterExceptionCounter = 0
          if (!exceptionInfo!!.needMoreLogs()) {
            notifyAboutException()
          }
        }
      }
    }

    /**
     * Records the same exception under every config URL, then clears it so the next line starts a
     * fresh search.
     */
    private fun notifyAboutException() {
      flywayConfigs.forEach {
        FlywayStartExceptionsHolder.getInstance(project).addException(it.url?.withoutParameters() ?: return@forEach, exceptionInfo!!)
      }
      exceptionInfo = null
    }

    /**
     * For "jdbc:h2:mem:db;MODE=PG?x=1", cutting at '?' leaves "jdbc:h2:mem:db;MODE=PG", and
     * cutting at ';' leaves "jdbc:h2:mem:db".
     */
    private fun String.withoutParameters(): String {
      return substringBefore('?').substringBefore(';')
    }
  }
}
