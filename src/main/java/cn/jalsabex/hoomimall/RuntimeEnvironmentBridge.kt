/*
 * Answers one method-channel query, isZhuoyiTong, with a boolean built from three local checks:
 * keywords in the process cgroup file, the package that installed the app, and keywords or a
 * standalone "zyt" token in the Build fields. The file and installer checks turn any failure into
 * false, so the call always replies with a value. register must be called before Dart can get an
 * answer; any other method name gets notImplemented.
 */
package cn.jalsabex.hoomimall

import android.content.Context
import android.os.Build
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File

internal class RuntimeEnvironmentBridge(
  private val context: Context,
  messenger: BinaryMessenger,
) {
  private val channel = MethodChannel(messenger, CHANNEL_NAME)

  fun register() {
    channel.setMethodCallHandler { call, result ->
      when (call.method) {
        "isZhuoyiTong" -> result.success(isZhuoyiTong())
        else -> result.notImplemented()
      }
    }
  }

  private fun isZhuoyiTong(): Boolean {
    // || stops at the first true check, so later checks are skipped once one matches.
    return hasZhuoyiTongContainerMarker() ||
      installedByZhuoyiTong() ||
      hasZhuoyiTongBuildMarker()
  }

  private fun hasZhuoyiTongContainerMarker(): Boolean {
    return runCatching {
      // Lowercasing makes the keyword match case-insensitive; a missing or unreadable file is
      // caught by runCatching and counts as false.
      val cgroup = File("/proc/self/cgroup").readText().lowercase()
      CONTAINER_KEYWORDS.any(cgroup::contains)
    }.getOrDefault(false)
  }

  @Suppress("DEPRECATION")
  private fun installedByZhuoyiTong(): Boolean {
    return runCatching {
      val packageManager = context.packageManager
      // On API 30 and above, the installing, initiating and originating package names are all
      // compared; any of them may be null, which simply fails to match.
      val installerPackages =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val source = packageManager.getInstallSourceInfo(context.packageName)
          listOf(
            source.installingPackageName,
            source.initiatingPackageName,
            source.originatingPackageName,
          )
        } else {
          listOf(packageManager.getInstallerPackageName(context.packageName))
        }
      // This is exact list equality, not a substring match on the installer name.
      installerPackages.contains(ZHUOYITONG_INSTALLER)
    }.getOrDefault(false)
  }

  private fun hasZhuoyiTongBuildMarker(): Boolean {
    val fields =
      listOf(
        Build.DISPLAY,
        Build.FINGERPRINT,
        Build.ID,
        Build.PRODUCT,
        Build.DEVICE,
        Build.HOST,
      ).joinToString(" ").lowercase()
    return BUILD_KEYWORDS.any(fields::contains) ||
      Regex("(^|[^a-z0-9])zyt([^a-z0-9]|$)").containsMatchIn(fields)
  }

  companion object {
    private const val CHANNEL_NAME = "cn.jalsabex.hoomimall/runtime_environment"
    private const val ZHUOYITONG_INSTALLER = "com.zhuoyi.appstore.lite"

    /**
     * This list holds the build keywords plus extra entries, and it is matched only against cgroup
     * text.
     */
    private val CONTAINER_KEYWORDS =
      listOf(
        "isulad",
        "lxc",
        "zhuoyi",
        "droitong",
        "easyabroad",
        "anco",
      )

    private val BUILD_KEYWORDS =
      listOf(
        "zhuoyi",
        "droitong",
        "easyabroad",
      )
  }
}
