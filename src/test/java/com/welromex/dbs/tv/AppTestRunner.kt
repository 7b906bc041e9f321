package com.welromex.dbs.tv

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as a TV would start the app: manifest content providers (androidx.startup's
 * WorkManager initializer) run before Application.onCreate, each test gets a fresh WorkManager,
 * and a fresh [TestBackend] is up and named by the base-URL setting before the app starts.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        val loader = sandbox.robolectricClassLoader
        clearStatic(loader, "androidx.startup.AppInitializer", "sInstance")
        clearStatic(loader, "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance")
        clearStatic(loader, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance")
        loader.loadClass(TestBackend::class.java.name).getMethod("start").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private fun clearStatic(loader: ClassLoader, className: String, field: String) {
        loader.loadClass(className).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
