/*
 * Wraps blocking HTTP GET and POST calls made with HttpURLConnection, and adds helpers that sleep
 * for random spans or build mock JSON, maps and headers. Both request methods share one flow: they
 * bump requestCount before connecting, then bump successCount or failureCount under the same
 * monitor that getNetworkStats locks, so the stats are a consistent snapshot. performAsyncRequest
 * runs GETs on a five-thread pool that stays alive until shutdown is called, so shutdown should be
 * the last call on an instance.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class NetworkSimulator {
    
    /**
     * Result of one request; on a thrown exception statusCode is 500, headers are empty and
     * responseTime still covers the failed attempt.
     */
    data class NetworkResponse(
        val statusCode: Int,
        val data: String,
        val headers: Map<String, String>,
        val responseTime: Long
    )
    
    /**
     * Counted at the start of each request, so it includes calls still in flight; guarded by this.
     */
    private var requestCount = 0
    /**
     * Counts requests that returned without an exception, whatever their HTTP status, so a 404
     * still lands here.
     */
    private var successCount = 0
    private var failureCount = 0
    /**
     * Fixed at five worker threads; later async requests queue until a thread frees up.
     */
    private val executor = Executors.newFixedThreadPool(5)
    
    /**
     * Blocks the caller for up to 5 s of connect plus 10 s of read time, and never throws: any
     * exception becomes a 500 NetworkResponse.
     */
    fun simulateGetRequest(url: String): NetworkResponse {
        val startTime = System.currentTimeMillis()
        synchronized(this) { requestCount++ }
        
        return try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 10000
            }
            
            val statusCode = connection.responseCode
            // Only an exact 200 body is read; 204 or other 2xx codes get the "Error: code" text
            // instead.
            val responseData = if (statusCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                "Error: $statusCode"
            }
            
            // Flattens multi-valued headers to pairs; toMap keeps the last pair per key, so two
            // Set-Cookie values leave only the second.
            val headers = connection.headerFields
                .flatMap { (key, values) -> values.map { key to it } }
                .toMap()
            connection.disconnect()
            
            val responseTime = System.currentTimeMillis() - startTime
            synchronized(this) { successCount++ }
            
            NetworkResponse(statusCode, responseData, headers, responseTime)
        } catch (e: Exception) {
            synchronized(this) { failureCount++ }
            NetworkResponse(500, "Network error: ${e.message}", emptyMap(), 
                System.currentTimeMillis() - startTime)
        }
    }
    
    /**
     * Sends data as UTF-8 JSON; unlike the GET, any 2xx status counts as a readable body.
     */
    fun simulatePostRequest(url: String, data: String): NetworkResponse {
        val startTime = System.currentTimeMillis()
        synchronized(this) { requestCount++ }
        
        return try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                connectTimeout = 5000
                readTimeout = 10000
            }
            
            // The body must be written before responseCode is read, since reading the code sends
            // the request.
            connection.outputStream.use { it.write(data.toByteArray()) }
            
            val statusCode = connection.responseCode
            val responseData = if (statusCode in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                "Error: $statusCode"
            }
            
            val headers = connection.headerFields
                .flatMap { (key, values) -> values.map { key to it } }
                .toMap()
            connection.disconnect()
            
            val responseTime = System.currentTimeMillis() - startTime
            synchronized(this) { successCount++ }
            
            NetworkResponse(statusCode, responseData, headers, responseTime)
        } catch (e: Exception) {
            synchronized(this) { failureCount++ }
            NetworkResponse(500, "Network error: ${e.message}", emptyMap(), 
                System.currentTimeMillis() - startTime)
        }
    }
    
    /**
     * The callback runs on a pool thread, not the caller's; anything it throws is captured in the
     * returned Future rather than surfacing.
     */
    fun performAsyncRequest(url: String, callback: (NetworkResponse) -> Unit): Future<*> {
        return executor.submit {
            val response = simulateGetRequest(url)
            callback(response)
        }
    }
    
    /**
     * Runs the GETs one after another on the calling thread, so total time is the sum of the
     * individual times.
     */
    fun batchRequests(urls: List<String>): List<NetworkResponse> {
        return urls.map { simulateGetRequest(it) }
    }
    
    /**
     * Uses the clock in milliseconds, so two calls within the same millisecond return the same
     * URL.
     */
    fun createMockApiEndpoint(): String {
        val mockId = System.currentTimeMillis()
        return "https://api.example.com/v1/mock/$mockId"
    }
    
    fun generateMockJsonData(): String {
        return """
        {
            "status": "success",
            "data": {
                "users": [
                    {"id": 1, "name": "User1", "email": "user1@example.com"},
                    {"id": 2, "name": "User2", "email": "user2@example.com"},
                    {"id": 3, "name": "User3", "email": "user3@example.com"}
                ],
                "pagination": {
                    "page": 1,
                    "total": 100,
                    "per_page": 10
                }
            },
            "timestamp": ${System.currentTimeMillis()}
        }
        """.trimIndent()
    }
    
    /**
     * Returns false only when the 100 ms sleep is interrupted.
     */
    fun simulateWebSocketConnection(): Boolean {
        return try {
            // Simulate WebSocket connection establishment
            Thread.sleep(100)
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Sleeps 200 to 999 ms, since nextLong excludes the upper bound; data is only measured, never
     * sent.
     */
    fun performDataUpload(data: ByteArray): String {
        return try {
            // Simulated upload time
            Thread.sleep(Random.nextLong(200, 1000))
            "Upload completed: ${data.size} bytes"
        } catch (e: Exception) {
            "Upload failed: ${e.message}"
        }
    }
    
    /**
     * Only the connection's content length is queried; the body is never read or saved to
     * filename, and the length is -1 when the server does not report it.
     */
    fun simulateFileDownload(url: String, filename: String): String {
        return try {
            val connection = URL(url).openConnection()
            val contentLength = connection.contentLength
            (connection as? HttpURLConnection)?.disconnect()
            
            // Simulated download time
            Thread.sleep(Random.nextLong(500, 2000))
            
            "Downloaded $filename: $contentLength bytes"
        } catch (e: Exception) {
            "Download failed: ${e.message}"
        }
    }
    
    /**
     * Each call makes a new request ID and a new time-based token.
     */
    fun createRequestHeaders(): Map<String, String> {
        return mapOf(
            "User-Agent" to "NetworkSimulator/1.0",
            "Accept" to "application/json",
            "Content-Type" to "application/json",
            "Authorization" to "Bearer mock_token_${System.currentTimeMillis()}",
            "X-Request-ID" to UUID.randomUUID().toString()
        )
    }
    
    /**
     * For example, a 200 response with an empty body, or one that took 12000 ms, fails; every
     * caught-exception response fails on its 500 status.
     */
    fun validateResponse(response: NetworkResponse): Boolean {
        return response.statusCode in 200..299 &&
               response.data.isNotEmpty() &&
               response.responseTime < 10000
    }
    
    /**
     * Locks this, the same monitor the counters use; for example, 3 successes out of 4 requests
     * give a successRate of 0.75.
     */
    @Synchronized
    fun getNetworkStats(): Map<String, Any> {
        return mapOf(
            "totalRequests" to requestCount,
            "successCount" to successCount,
            "failureCount" to failureCount,
            "successRate" to if (requestCount > 0) successCount.toDouble() / requestCount else 0.0
        )
    }
    
    /**
     * Unlike the other sleeping helpers, this one lets an interruption propagate to the caller.
     */
    @Throws(InterruptedException::class)
    fun simulateNetworkLatency(): Long {
        val latency = Random.nextLong(50, 500)
        Thread.sleep(latency)
        return latency
    }
    
    fun createMockServerResponse(): Map<String, Any> {
        return mapOf(
            "status" to "ok",
            "message" to "Mock server response",
            "data" to mapOf(
                "server_time" to System.currentTimeMillis(),
                "version" to "1.0.0",
                "features" to listOf("feature1", "feature2", "feature3")
            ),
            "headers" to createRequestHeaders()
        )
    }
    
    /**
     * Waits up to 5 s for queued tasks before forcing a stop; submits made after this are rejected
     * by the executor.
     */
    fun shutdown() {
        executor.shutdown()
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            executor.shutdownNow()
        }
    }
}
