/*
 * Runs app-wide startup once per process, in a fixed order. It builds a list of VestSpec objects
 * and hands it to VestConfig. MXJVestSpec is always in the list; each other spec is added by
 * reflection only when its class is present. It then initializes storage, restores tokens from
 * MMKV, copies them into the weibao package's own stores when that package exists, and initializes
 * networking and the analytics SDKs. Finally a lifecycle callback counts started activities to
 * detect foreground and background switches, and pauses MobclickAgent when the app goes to the
 * background.
 */
package com.zalberio.nfghddfg

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.zalberio.nfghddfg.cache.AppSharedCache
import com.zalberio.nfghddfg.network.RetrofitManager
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
import com.zalberio.nfghddfg.obfuscation.NoiseClassD
import com.zalberio.nfghddfg.obfuscation.NoiseClassE
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassF
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassG
import com.zalberio.nfghddfg.obfuscation.NoiseClassH
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassI
import com.zalberio.nfghddfg.obfuscation.NoiseClassJ
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseClassK
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseGeneric
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseGeneric2
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseGeneric3
import com.zalberio.nfghddfg.vest.weibao.obfuscation.NoiseInterfaceImpl
import com.zalberio.nfghddfg.obfuscation.ObfuscationHelper
import com.zalberio.nfghddfg.vest.weibao.obfuscation.PerformanceTracker
import com.zalberio.nfghddfg.vest.weibao.obfuscation.SecurityValidator
import com.zalberio.nfghddfg.vest.weibao.obfuscation.UtilityHelper
import com.zalberio.nfghddfg.utils.GlideManager
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.MMKVManager
import com.zalberio.nfghddfg.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.utils.TokenManager
import com.zalberio.nfghddfg.utils.UmengManager
import com.zalberio.nfghddfg.vest._base.VestConfig
import com.zalberio.nfghddfg.vest._base.VestSpec
import com.zalberio.nfghddfg.vest.mxj.MXJVestSpec
import com.reyun.solar.engine.SolarEngineManager
import com.umeng.analytics.MobclickAgent

class DfnklieApplication : Application() {

    /**
     * Counts activities between onStart and onStop. A change from 0 to 1 marks foreground and a
     * change from 1 to 0 marks background. It is changed only in the lifecycle callbacks below,
     * which run on the main thread.
     */
    private var activityCount = 0

    override fun onCreate() {
        super.onCreate()
        // Set first because the SolarEngine pre-init further down passes this companion value
        // rather than `this`.
        context = applicationContext

        // 0) 注册分包 VestSpec（缺包时反射失败即跳过）
        val vestSpecs = mutableListOf<VestSpec>()
        // Added directly, so it is always first. The reflected specs follow in the order they are
        // tried here.
        vestSpecs.add(MXJVestSpec())
        try {
            // Class.forName throws when this package is not in the build, and the catch skips the
            // entry. Any other Throwable is caught the same way, such as a missing no-arg
            // constructor or a failed cast to VestSpec, and it drops only this one spec.
            val specClass = Class.forName("com.zalberio.nfghddfg.vest.doudou.DoudouVestSpec")
            vestSpecs.add(specClass.getDeclaredConstructor().newInstance() as VestSpec)
        } catch (e: Throwable) {
        }
        try {
            val specClass = Class.forName("com.zalberio.nfghddfg.vest.qicai.QicaiVestSpecQicai")
            vestSpecs.add(specClass.getDeclaredConstructor().newInstance() as VestSpec)
        } catch (e: Throwable) {
        }
        try {
            val specClass = Class.forName("com.zalberio.nfghddfg.vest.jipindan.JipindanVestSpec")
            vestSpecs.add(specClass.getDeclaredConstructor().newInstance() as VestSpec)
        } catch (e: Throwable) {
        }
        try {
            val specClass = Class.forName("com.zalberio.nfghddfg.vest.faceplay.FaceplayVestSpec")
            vestSpecs.add(specClass.getDeclaredConstructor().newInstance() as VestSpec)
        } catch (e: Throwable) {
        }
        try {
            val specClass = Class.forName("com.zalberio.nfghddfg.vest.xiulian.XiulianVestSpec")
            vestSpecs.add(specClass.getDeclaredConstructor().newInstance() as VestSpec)
        } catch (e: Throwable) {
        }
        try {
            val specClass = Class.forName("com.zalberio.nfghddfg.vest.duobian.DuobianVestSpec")
            vestSpecs.add(specClass.getDeclaredConstructor().newInstance() as VestSpec)
        } catch (e: Throwable) {
        }
        try {
            val specClass = Class.forName("com.zalberio.nfghddfg.vest.meilian.MeilianVestSpec")
            vestSpecs.add(specClass.getDeclaredConstructor().newInstance() as VestSpec)
        } catch (e: Throwable) {
        }
        try {
            val specClass = Class.forName("com.zalberio.nfghddfg.vest.meilian_honor.MeilianHonorVestSpec")
            vestSpecs.add(specClass.getDeclaredConstructor().newInstance() as VestSpec)
        } catch (e: Throwable) {
        }
        try {
            val specClass = Class.forName("com.zalberio.nfghddfg.vest.weibao.WeibaoVestSpec")
            vestSpecs.add(specClass.getDeclaredConstructor().newInstance() as VestSpec)
        } catch (e: Throwable) {
        }
        // The list keeps insertion order. For example, a build holding only the doudou and weibao
        // packages passes [MXJVestSpec, DoudouVestSpec, WeibaoVestSpec].
        VestConfig.init(vestSpecs)

        // 1) 初始化存储
        SharedPreferencesManager.init(this)
        // Storage must be ready before the token bootstrap below, which restores tokens from MMKV.
        MMKVManager.init(this)
        AppSharedCache.init(this)

        // 2) 从 MMKV 恢复 Token
        TokenManager.bootstrapFromMMKV()

        // 2.1) 若存在 vest-weibao 包，把 Token 写回其私有存储
        try {
            // All of these steps share one try. If the weibao package is absent, the first lookup
            // throws and the whole block is skipped. If a later step throws, the steps after it
            // are skipped. invoke(null, ...) works only on static methods.
            val weibaoSpClass = Class.forName("com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager")
            weibaoSpClass.getMethod("init", Context::class.java).invoke(null, this)
            // These are read after bootstrapFromMMKV, so they hold the restored tokens.
            val at = TokenManager.getUserAccessToken()
            val rt = TokenManager.getRefreshToken()
            val weibaoMmkvClass = Class.forName("com.zalberio.nfghddfg.vest.weibao.utils.MMKVManager")
            weibaoMmkvClass.getMethod("init", Context::class.java).invoke(null, this)
            // A null or empty token is not written, so the weibao store keeps its previous value
            // for that key.
            if (!at.isNullOrEmpty()) weibaoMmkvClass.getMethod("setUserAccessToken", String::class.java).invoke(null, at)
            if (!rt.isNullOrEmpty()) weibaoMmkvClass.getMethod("setUserRefreshToken", String::class.java).invoke(null, rt)
            // Runs after the tokens are written into the weibao MMKV store.
            Class.forName("com.zalberio.nfghddfg.vest.weibao.network.RetrofitManager").getMethod("init", Context::class.java).invoke(null, this)
        } catch (e: Throwable) {}

        // 3) 初始化网络层单例
        RetrofitManager.init(this)

        // 4.0) 输出 Glide 内存信息
        GlideManager.logMemoryInfo(this)

        // 4.1) 预初始化 SolarEngine SDK
        SolarEngineManager.getInstance().preInit(context, "YOUR_SOLAR_ENGINE_APP_KEY")
        
        // 4.2) 预初始化友盟SDK
        UmengManager.preInit(this)

        // 5) 初始化混淆类
        initNoiseClasses()
        
        // 6) 注册Activity生命周期回调
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Logs the count before this activity's onStart runs, so the new activity is not
            // included.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                LogUtils.d("DreamYouthApplication", "Activity创建，当前Activity数量: $activityCount")
            }

            override fun onActivityStarted(activity: Activity) {
                // The check comes before the increment. On launch the count goes from 0, which
                // triggers foreground, to 1. When activity A opens activity B, B's onStart runs
                // before A's onStop, so the count goes 1 → 2 → 1 and no transition fires.
                if (activityCount == 0) {
                    // 应用从后台切换到前台
                    LogUtils.d("DreamYouthApplication", "应用回到前台")
                    onApplicationForeground()
                }
                activityCount++
            }

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                // The decrement comes first, so 0 here means the last started activity has just
                // stopped.
                activityCount--
                if (activityCount == 0) {
                    // 应用从前台切换到后台
                    LogUtils.d("DreamYouthApplication", "应用进入后台")
                    onApplicationBackground()
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
    
    /**
     * 应用进入后台时的处理
     */
    private fun onApplicationBackground() {
        // The outer try guards only the logging around the inner, separately caught SDK call.
        try {
            LogUtils.d("DreamYouthApplication", "应用进入后台，禁用SDK后台数据收集")
            
            try {
                // Called with the Application instance once all started activities have stopped.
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
     * 应用回到前台时的处理
     */
    private fun onApplicationForeground() {
        // Only logs. Nothing is resumed here to match the pause in onApplicationBackground.
        try {
            LogUtils.d("DreamYouthApplication", "应用回到前台")
        } catch (e: Exception) {
            LogUtils.e("DreamYouthApplication", "应用回到前台处理失败: ${e.message}")
        }
    }
    
    /**
     * 调用各混淆类
     */
    private fun initNoiseClasses() {
        // One try covers every call. The first Exception skips all the calls after it and is
        // ignored. Every return value below is discarded.
        try {
            val classA = NoiseClassA()
            classA.methodA1()
            classA.methodA2("test")
            
            val classB = NoiseClassB()
            classB.methodB1(1)
            classB.methodB2("key", "value")
            
            NoiseClassC.methodC1()
            NoiseClassC.methodC2(arrayOf(1, 2, 3))
            
            val classD = NoiseClassD()
            classD.methodD1(1, 2)
            classD.methodD2("test")
            
            val classE = NoiseClassE()
            classE.methodE1(1)
            classE.methodE2()
            
            val classF = NoiseClassF()
            classF.methodF1(1, "test")
            classF.methodF2()
            
            val classG = NoiseClassG()
            classG.methodG1(byteArrayOf(1, 2, 3))
            classG.methodG2()
            
            val classH = NoiseClassH()
            classH.methodH1()
            classH.methodH2(0, "test")
            
            val classI = NoiseClassI()
            classI.methodI1("test")
            classI.methodI2("test")
            
            val classJ = NoiseClassJ()
            classJ.methodJ1(1)
            classJ.methodJ2()
            
            val classK = NoiseClassK()
            classK.methodK1(1.0)
            classK.methodK2()
            
            // 使用接口实现类
            val interfaceImpl = NoiseInterfaceImpl()
            interfaceImpl.method1()
            interfaceImpl.method2("test")
            
            val abstractImpl = NoiseAbstractImpl()
            abstractImpl.abstractMethod()
            abstractImpl.concreteMethod()
            
            // 使用泛型类
            val generic = NoiseGeneric<Int>()
            // The getter read on the next line is discarded. Reads at 285–286 and 290 are likewise
            // unused.
            generic.value = 100
            generic.value
            
            val generic2 = NoiseGeneric2<String, Int>()
            generic2.setValues("test", 200)
            generic2.value1
            generic2.value2
            
            val generic3 = NoiseGeneric3<Double>()
            generic3.setValue(3.14)
            generic3.getValue()
            
            // 使用工具类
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
            utilityHelper.performBackgroundTask { }
            
            val cacheManager = CacheManager()
            cacheManager.put("test_key", "test_value")
            cacheManager.get("test_key")
            
            val dataProcessor = DataProcessor()
            dataProcessor.encryptData("test")
            dataProcessor.decryptData("test")
            
            val apiClient = ApiClient(this)
            apiClient.addHeader("test", "value")
            
            val fileManager = FileManager(this)
            fileManager.saveToCache("test.txt", "test")
            fileManager.readFromCache("test.txt")
            
            val eventLogger = EventLogger(this)
            // The map holds the time at which this call runs.
            eventLogger.logEvent("app_start", mapOf("timestamp" to System.currentTimeMillis()))
        } catch (e: Exception) {
            // 忽略异常
        }
    }
    
    companion object {
        /**
         * Only this class can assign it. It is null until onCreate runs and then holds the
         * application context for the life of the process.
         */
        var context: Context? = null
            private set
    }
}
