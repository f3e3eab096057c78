/*
 * Sets up process-wide state when the app process starts. It publishes the application context
 * through the companion object, initializes the preference, key-value and Retrofit helpers,
 * pre-initializes the SolarEngine and Umeng SDKs, runs a batch of helper-class calls, and finally
 * registers an activity lifecycle listener. The listener counts started activities. It treats the
 * count going from 0 to 1 as entering the foreground and from 1 to 0 as going to the background,
 * where it calls MobclickAgent.onPause. All of onCreate runs on the main thread, so every step
 * before the listener registration adds to startup time.
 */
package com.zalberio.nfghddfg.vest.weibao

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.zalberio.nfghddfg.vest.weibao.network.RetrofitManager
import com.zalberio.nfghddfg.vest.weibao.obfuscation.ApiClient
import com.zalberio.nfghddfg.vest.weibao.obfuscation.CacheManager
import com.zalberio.nfghddfg.vest.weibao.obfuscation.ConfigManager
import com.zalberio.nfghddfg.vest.weibao.obfuscation.DataEncoder
import com.zalberio.nfghddfg.vest.weibao.obfuscation.DataProcessor
import com.zalberio.nfghddfg.vest.weibao.obfuscation.EventLogger
import com.zalberio.nfghddfg.vest.weibao.obfuscation.FileManager
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NetworkMonitor
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseAbstractImpl
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassA
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassB
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassC
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassD
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassE
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassF
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassG
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassH
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassI
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassJ
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassK
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseGeneric
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseGeneric2
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseGeneric3
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseInterfaceImpl
import com.zalberio.nfghddfg.vest.weibao.obfuscation.ObfuscationHelper
import com.zalberio.nfghddfg.vest.weibao.obfuscation.PerformanceTracker
import com.zalberio.nfghddfg.vest.weibao.obfuscation.SecurityValidator
import com.zalberio.nfghddfg.vest.weibao.obfuscation.UtilityHelper
import com.zalberio.nfghddfg.vest.weibao.utils.GlideManager
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.MMKVManager
import com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.vest.weibao.utils.UmengManager
import com.reyun.solar.engine.SolarEngineManager
import com.umeng.analytics.MobclickAgent

/**
 * Android creates this class only if the manifest's application element names it; otherwise
 * onCreate never runs and context stays null.
 */
class MagicicApplicationWeibao : Application() {

    /**
     * Counts activities between onStart and onStop. Lifecycle callbacks arrive on the main thread,
     * so the counter is not synchronized. Example: A starts (1); opening B starts B (2) before A
     * stops (1), so the switch never counts as going to the background.
     */
    private var activityCount = 0

    override fun onCreate() {
        super.onCreate()
        
        // Assigned before any initializer runs, so code reading the companion's context during the
        // calls below already sees a non-null value.
        context = applicationContext
        
        // These helpers receive the Application instance; any code elsewhere that uses them must
        // not run before onCreate reaches these lines.
        SharedPreferencesManager.init(this)
        MMKVManager.init(this)
        RetrofitManager.init(this)
        
        GlideManager.logMemoryInfo(this)
        
        // Only SolarEngine's preInit step runs here, using the context assigned above; nothing in
        // this class completes its initialization.
        SolarEngineManager.getInstance().preInit(context, "YOUR_SOLAR_ENGINE_APP_KEY")
        
        // Umeng is pre-initialized before any activity can start, so it comes before the
        // MobclickAgent.onPause call in the background handler.
        UmengManager.preInit(this)
        
        // Runs before the lifecycle listener is registered; it swallows any Exception, so it
        // cannot abort onCreate.
        initNoiseClasses()
        
        // Registered at the end of onCreate, which still precedes the first activity, so the
        // counter starts at zero and no start or stop is missed.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Logs the count before this activity is started, so the first activity reports 0.
                LogUtils.d("DreamYouthApplication", "Activity创建，当前Activity数量: $activityCount")
            }
            
            override fun onActivityStarted(activity: Activity) {
                // The check comes before the increment, so only the start that moves the count
                // from 0 to 1 calls the foreground handler.
                if (activityCount == 0) {
                    LogUtils.d("DreamYouthApplication", "应用回到前台")
                    onApplicationForeground()
                }
                activityCount++
            }
            
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                // The decrement comes before the check, so the stop that brings the count to 0
                // runs background handling. A configuration change stops and then restarts the
                // activity, so the count briefly hits 0 and both handlers fire.
                activityCount--
                if (activityCount == 0) {
                    LogUtils.d("DreamYouthApplication", "应用进入后台")
                    onApplicationBackground()
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
    
    /**
     * Called only from onActivityStopped when the count reaches zero. The inner try keeps a
     * failing MobclickAgent.onPause from skipping the final log line; the outer try covers
     * failures in the logging itself.
     */
    private fun onApplicationBackground() {
        try {
            LogUtils.d("DreamYouthApplication", "应用进入后台，禁用SDK后台数据收集")
            
            try {
                MobclickAgent.onPause(this)
                LogUtils.d("DreamYouthApplication", "友盟SDK已暂停数据收集")
            } catch (e: Exception) {
                LogUtils.e("DreamYouthApplication", "暂停友盟SDK失败: ${e.message}")
            }
            
            LogUtils.d("DreamYouthApplication", "已禁用所有SDK后台数据收集")
        } catch (e: Exception) {
            LogUtils.e("DreamYouthApplication", "禁用SDK后台数据收集失败: ${e.message}")
        }
    }
    
    /**
     * Only writes a log line; nothing paused by onApplicationBackground is resumed here.
     */
    private fun onApplicationForeground() {
        try {
            LogUtils.d("DreamYouthApplication", "应用回到前台")
        } catch (e: Exception) {
            LogUtils.e("DreamYouthApplication", "应用回到前台处理失败: ${e.message}")
        }
    }
    
    // 调用各填充类，结果不使用，任何异常都忽略
    private fun initNoiseClasses() {
        // One try wraps every call below, so the first exception skips all remaining calls rather
        // than only the failing one; the call order therefore decides which helpers still run.
        try {
            val noiseA = NoiseClassA()
            noiseA.methodA1()
            noiseA.methodA2("test")
            
            val noiseB = NoiseClassB()
            noiseB.methodB1(1)
            noiseB.methodB2("key", "value")
            
            NoiseClassC.methodC1()
            NoiseClassC.methodC2(arrayOf(1, 2, 3))
            
            val noiseD = NoiseClassD()
            noiseD.methodD1(1, 2)
            noiseD.methodD2("test")
            
            val noiseE = NoiseClassE()
            noiseE.methodE1(1)
            noiseE.methodE2()
            
            val noiseF = NoiseClassF()
            noiseF.methodF1(1, "test")
            noiseF.methodF2()
            
            val noiseG = NoiseClassG()
            noiseG.methodG1(byteArrayOf(1, 2, 3))
            noiseG.methodG2()
            
            val noiseH = NoiseClassH()
            noiseH.methodH1()
            noiseH.methodH2(0, "test")
            
            val noiseI = NoiseClassI()
            noiseI.methodI1("test")
            noiseI.methodI2("test")
            
            val noiseJ = NoiseClassJ()
            noiseJ.methodJ1(1)
            noiseJ.methodJ2()
            
            val noiseK = NoiseClassK()
            noiseK.methodK1(1.0)
            noiseK.methodK2()
            
            val impl = NoiseInterfaceImpl()
            impl.method1()
            impl.method2("test")
            
            val abstractImpl = NoiseAbstractImpl()
            abstractImpl.abstractMethod()
            abstractImpl.concreteMethod()
            
            val generic1 = NoiseGeneric<Int>()
            generic1.value = 100
            generic1.value
            
            val generic2 = NoiseGeneric2<String, Int>()
            generic2.setValues("test", 200)
            generic2.value1
            generic2.value2
            
            val generic3 = NoiseGeneric3<Number>()
            generic3.setValue(3.14)
            generic3.getValue()

            // From here on, the helpers take the Application as a constructor argument, unlike the
            // earlier ones.
            val securityValidator = SecurityValidator(this)
            securityValidator.validateDataIntegrity("test_data")
            securityValidator.generateToken()
            
            val configManager = ConfigManager(this)
            configManager.initializeConfig()
            configManager.validateConfig()
            
            val networkMonitor = NetworkMonitor(this)
            networkMonitor.isNetworkAvailable()
            networkMonitor.getStatistics()
            
            val performanceTracker = PerformanceTracker(this)
            // Start and end are called back to back with the same key, so the tracked span covers
            // no work.
            performanceTracker.startTracking("app_init")
            performanceTracker.endTracking("app_init")
            
            val dataEncoder = DataEncoder()
            dataEncoder.encodeBase64("test")
            dataEncoder.generateRandomString(16)
            
            val obfuscationHelper = ObfuscationHelper(this)
            obfuscationHelper.performDummyOperation()
            obfuscationHelper.validateData("test")
            
            val utilityHelper = UtilityHelper(this)
            utilityHelper.generateMD5Hash("test")
            // The empty lambda gives the background task no work to do.
            utilityHelper.performBackgroundTask { }
            
            val cacheManager = CacheManager()
            cacheManager.put("test_key", "test_value")
            cacheManager.get("test_key")
            
            val dataProcessor = DataProcessor()
            dataProcessor.encryptData("test")
            // decryptData gets the literal "test", not the output of encryptData, so the two calls
            // are independent.
            dataProcessor.decryptData("test")
            
            val apiClient = ApiClient(this)
            apiClient.addHeader("test", "value")
            
            val fileManager = FileManager(this)
            fileManager.saveToCache("test.txt", "test")
            fileManager.readFromCache("test.txt")
            
            val eventLogger = EventLogger(this)
            // The timestamp is taken when this line runs, at the end of the batch above.
            eventLogger.logEvent("app_start", mapOf("timestamp" to System.currentTimeMillis()))
        } catch (e: Exception) {
        }
    }
    
    companion object {
        /**
         * Set only in onCreate; private set means only this class can assign it. It is null until
         * onCreate runs, so callers must handle null, for example in ContentProviders, which
         * Android creates before Application.onCreate.
         */
        var context: Context? = null
            private set
    }
}
