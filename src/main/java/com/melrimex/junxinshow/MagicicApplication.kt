/*
 * Sets up process-wide state when the Android application process starts. It publishes the
 * application context through a companion field and holder objects, initializes MMKV storage,
 * computes cache sizes and pre-initializes two analytics SDKs. It then runs a long chain of
 * helper-class calls inside a single try block. appContext must be assigned before the SolarEngine
 * preInit reads it, and MMKV must be initialized before MmkvStore receives the default instance.
 * An exception in the helper chain silently ends that chain, but activity lifecycle callbacks are
 * still registered afterwards.
 */
package com.melrimex.junxinshow

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.reyun.solar.engine.SolarEngineManager
import com.tencent.mmkv.MMKV
import com.umeng.commonsdk.UMConfigure
import java.security.MessageDigest
import java.util.Base64
import java.util.Queue
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import unnamed.AppContextHolder
import unnamed.AppInitializer
import unnamed.AppLifecycleCallbacks
import unnamed.AppState
import unnamed.ArrayUtils
import unnamed.ByteFormatters
import unnamed.CacheEntry
import unnamed.CacheSizeBuilder
import unnamed.CacheSizes
import unnamed.CacheStore
import unnamed.ContextHelper
import unnamed.ContextTask
import unnamed.DefaultAction
import unnamed.IntHolder
import unnamed.Logger
import unnamed.MmkvStore
import unnamed.SampleBuffer
import unnamed.SampleBuilder
import unnamed.SampleHolder
import unnamed.SampleRecord
import unnamed.SetHolder
import unnamed.StartupTimer
import unnamed.TaskManager
import unnamed.TaskRunnable

/**
 * As an Application subclass, its onCreate runs once per process before any activity is created.
 */
class MagicicApplication : Application() {
    var startCount: Int = 0

    companion object {
        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so later steps in this method, such as the SolarEngine preInit, receive
        // an initialized context.
        appContext = applicationContext
        // An existing AppState instance is kept, and a new one is created only when none is set.
        if (AppState.instance == null) {
            AppState.instance = AppState(this, 0)
        }
        // MMKV.initialize has to run before MMKV.defaultMMKV() can return an instance.
        MMKV.initialize(this)
        MmkvStore.mmkv = MMKV.defaultMMKV()
        AppContextHolder.context = applicationContext
        MMKV.initialize(this)
        MmkvStore.mmkv = MMKV.defaultMMKV()

        // 计算Glide缓存大小
        val sizeBuilder = CacheSizeBuilder(this)
        val sizes = CacheSizes(sizeBuilder)
        // The sizes are in bytes, and the two integer divisions truncate them to whole megabytes:
        // 25,165,824 bytes gives 24, and 25,000,000 bytes gives 23.
        val memoryCacheMb = sizes.memoryCacheSize / 1024 / 1024
        Logger.debug("GlideManager")
        val bitmapPoolMb = sizes.bitmapPoolSize / 1024 / 1024
        Logger.debug("GlideManager")

        // 预初始化第三方SDK
        SolarEngineManager.getInstance().preInit(appContext, "YOUR_SOLAR_ENGINE_APP_KEY")
        // The Umeng preinit gets its own catch, so a failure is only logged and the rest of
        // onCreate still runs.
        try {
            Logger.debug("UmengManager")
            // The third argument of UMConfigure.preInit is the distribution channel name.
            UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "xiaomi")
            Logger.debug("UmengManager")
        } catch (e: Exception) {
            e.message
            Logger.debug("UmengManager")
        }

        // 依次调用各辅助类，异常全部忽略
        try {
            "test" + ""
            // This try and its final catch cover every step down to the payload processing. They
            // swallow every Exception, so one throw skips all later steps, AppInitializer
            // included.
            val holder = SampleHolder(0)
            (holder.value as MutableList<Int>).add(1)
            // After each add, the oldest element is dropped once the size exceeds 10, which keeps
            // the list at 10 items or fewer.
            if ((holder.value as MutableList<Int>).size > 10) {
                (holder.value as MutableList<Int>).removeAt(0)
            }
            (holder.extra as MutableMap<String, String>).put("key", "value")
            val integers = arrayOf(1, 2, 3)
            for (i in 0 until 3) {
                integers[i].toInt()
            }
            "test".uppercase()
            val list = ArrayList<Int>()
            HashMap<Any, Any>()
            list.add(1)
            // This list is emptied all at once after it passes 20 items, instead of being trimmed
            // one item at a time.
            if (list.size > 20) {
                list.clear()
            }
            for (item in list) {
                item.toInt()
            }
            val pairs = ArrayList<Pair<Int, String>>()
            pairs.add(Pair(1, "test"))
            pairs.size
            val byteBuffer = SampleBuffer(4)
            byteBuffer.addBytes(byteArrayOf(1, 2, 3))
            (byteBuffer.items as List<Byte>).toByteArray()

            val counter = SampleHolder(1)
            (counter.value as AtomicInteger).incrementAndGet()
            val names = counter.extra as Array<String>
            if (names.isNotEmpty()) {
                names[0] = "test"
            }
            val tags = SetHolder(17)
            (tags.items as MutableSet<String>).add("test")
            (tags.items as MutableSet<String>).remove("test")
            val queue = SampleBuffer(5)
            (queue.items as Queue<Int>).offer(1)
            // The head is polled off when the size exceeds capacity. Queue.poll returns null on an
            // empty queue, which is why the next result is nullable.
            if ((queue.items as Queue<Int>).size > queue.capacity) {
                (queue.items as Queue<Int>).poll()
            }
            val polled: Int? = (queue.items as Queue<Int>).poll()
            val doubles = ArrayList<Double>()
            doubles.add(1.0)
            // The list is trimmed from the front after it passes 50 entries, the same rule used
            // for the 10-item list above.
            if (doubles.size > 50) {
                doubles.removeAt(0)
            }
            if (doubles.isNotEmpty()) {
                var count = 0
                for (value in doubles) {
                    value.toDouble()
                    // The pre-increment throws ArithmeticException only if the counter wraps past
                    // Int.MAX_VALUE and becomes negative.
                    if (++count < 0) {
                        throw ArithmeticException("Count overflow has happened.")
                    }
                }
            }
            Math.random()
            StringBuilder("test").reverse()
            IntHolder(16).value = 100
            val record = SampleRecord(1, 0)
            val recordValue: Int = 200
            record.name = "test"
            record.value = recordValue
            val state = AppState(18)
            val pi: Double = 3.14
            state.value = pi
            val charset = Charsets.UTF_8
            try {
                // MessageDigest.getInstance throws NoSuchAlgorithmException for an unsupported
                // name. The inner catch keeps that from ending the outer chain.
                val sha256 = MessageDigest.getInstance("SHA-256")
                val bytes = "test_data".toByteArray(charset)
                val digest = sha256.digest(bytes)
                ArrayUtils.joinBytes(digest, ByteFormatters.sha256Formatter)
            } catch (e: Exception) {
            }
            val random = Random()
            val randomBytes = ByteArray(32)
            // The 32 random bytes encode to a 44-character Base64 string: 32 bytes make 11
            // three-byte groups, and each group gives 4 characters.
            random.nextBytes(randomBytes)
            Base64.getEncoder().encodeToString(randomBytes)
            val contextHelper = ContextHelper(this)
            contextHelper.start()
            contextHelper.finish()
            val wifiCount = AtomicInteger(0)
            val cellularCount = AtomicInteger(0)
            val ethernetCount = AtomicInteger(0)
            try {
                // getNetworkCapabilities returns null when there is no active network, and the
                // null check below handles that case. Ethernet is tested only when the network is
                // neither Wi-Fi nor cellular.
                val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ) {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                }
            } catch (e: Exception) {
            }
            wifiCount.get()
            cellularCount.get()
            ethernetCount.get()
            val timer = StartupTimer(this, 14)
            val startTime: Long = System.currentTimeMillis()
            (timer.timestamps as ConcurrentHashMap<String, Long>).put("app_init" + "_start", startTime)
            timer.report()
            val sampleBuilder = SampleBuilder(29)
            sampleBuilder.setText("test")
            sampleBuilder.setSize(16)
            ContextTask(this).run()
            val taskManager = TaskManager(this, 4)
            // This MD5 lookup is covered only by the outer catch, so a failure here skips every
            // later step.
            val md5 = MessageDigest.getInstance("MD5")
            val md5Bytes = "test".toByteArray(Charsets.UTF_8)
            val md5Digest = md5.digest(md5Bytes)
            ArrayUtils.joinBytes(md5Digest, ByteFormatters.md5Formatter)
            val defaultAction = DefaultAction.INSTANCE
            (taskManager.executor as ExecutorService).submit(TaskRunnable(defaultAction, 7, taskManager))
            val cacheStore = CacheStore(2)
            // The second argument is 300L * 1000, which evaluates to the Long 300,000.
            val entry = CacheEntry(System.currentTimeMillis(), 300L * 1000)
            (cacheStore.entries as ConcurrentHashMap<String, CacheEntry>).put("test_key", entry)
            cacheStore.cleanUp()
            SampleRecord(0)
            SampleRecord.warmUp()
            SampleRecord.prepare()
            // Builds a client with 30-second connect, read and write timeouts.
            OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .build()
            // load() is called on this instance before start().
            val initializer = AppInitializer(this)
            initializer.load()
            initializer.start()
            val payloadManager = TaskManager(this, 3)
            val timestamp: Long = System.currentTimeMillis()
            // wrap receives a one-entry map whose "timestamp" value is captured just before the
            // call, together with a second, fresh currentTimeMillis reading. The wrapped result is
            // then passed to process.
            payloadManager.process(
                payloadManager.wrap(mapOf(Pair("timestamp", timestamp)), System.currentTimeMillis())
            )
        } catch (e: Exception) {
        }
        // 注册Activity生命周期回调
        registerActivityLifecycleCallbacks(AppLifecycleCallbacks(this))
    }

}
