/*
 * Stand-in for CATLMjni, the native side of CATLM. The real library binds to the licence manager
 * and its licence server, which are not here; this one stands in for a licence server that always
 * refuses: it lists the products named in the file given to initialize0, one a line, and grants
 * nothing. Nothing makes it grant a product.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CATLM_CLASS(name) Java_com_lanvebex_catjsystem_catjsylm_CATLM_##name

static void
throwCATLMException(JNIEnv *env, const char *message)
{
	jclass exceptionClass = (*env)->FindClass(env, "com/lanvebex/catjsystem/catjsylm/CATLMException");
	if (exceptionClass != NULL)
		(*env)->ThrowNew(env, exceptionClass, message);
}

JNIEXPORT jobjectArray JNICALL
CATLM_CLASS(initialize0)(JNIEnv *env, jobject self, jstring path, jint checkPeriod)
{
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *file = fopen(cpath, "r");
	if (file == NULL) {
		char message[4096];
		snprintf(message, sizeof message, "Cannot read the product file %s", cpath);
		(*env)->ReleaseStringUTFChars(env, path, cpath);
		throwCATLMException(env, message);
		return NULL;
	}
	(*env)->ReleaseStringUTFChars(env, path, cpath);

	char **names = NULL;
	int count = 0;
	char line[1024];
	while (fgets(line, sizeof line, file) != NULL) {
		line[strcspn(line, "\r\n")] = '\0';
		if (line[0] == '\0')
			continue;
		names = realloc(names, (count + 1) * sizeof *names);
		names[count++] = strdup(line);
	}
	fclose(file);

	jclass productClass = (*env)->FindClass(env, "com/lanvebex/catjsystem/catjsylm/CATLMProduct");
	jmethodID constructor = (*env)->GetMethodID(env, productClass, "<init>", "(Ljava/lang/String;)V");
	jobjectArray products = (*env)->NewObjectArray(env, count, productClass, NULL);
	for (int i = 0; i < count; i++) {
		jstring name = (*env)->NewStringUTF(env, names[i]);
		(*env)->SetObjectArrayElement(env, products, i, (*env)->NewObject(env, productClass, constructor, name));
		(*env)->DeleteLocalRef(env, name);
		free(names[i]);
	}
	free(names);
	return products;
}

JNIEXPORT void JNICALL
CATLM_CLASS(request0)(JNIEnv *env, jobject self, jstring contextId, jstring product)
{
	const char *cproduct = (*env)->GetStringUTFChars(env, product, NULL);
	char message[1024];
	snprintf(message, sizeof message, "Product %s refused: no licence server", cproduct);
	(*env)->ReleaseStringUTFChars(env, product, cproduct);

	jclass catlmClass = (*env)->GetObjectClass(env, self);
	jmethodID display = (*env)->GetMethodID(env, catlmClass, "displayMessageFromCATLM",
											"(Ljava/lang/String;Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, self, display, (*env)->NewStringUTF(env, "CATLM"),
						   (*env)->NewStringUTF(env, message));
	if ((*env)->ExceptionCheck(env))
		return;
	throwCATLMException(env, message);
}

JNIEXPORT jboolean JNICALL
CATLM_CLASS(isFrameworkAuthorized0)(JNIEnv *env, jobject self, jstring contextId, jstring framework, jint mode)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
CATLM_CLASS(isProductAuthorized0)(JNIEnv *env, jobject self, jstring contextId, jstring product)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL
CATLM_CLASS(release0)(JNIEnv *env, jobject self, jstring contextId, jstring product)
{
	throwCATLMException(env, "Nothing to release: no product was granted");
}

JNIEXPORT void JNICALL
CATLM_CLASS(openContext0)(JNIEnv *env, jobject self, jstring contextId)
{
}

JNIEXPORT void JNICALL
CATLM_CLASS(closeContext0)(JNIEnv *env, jobject self, jstring contextId)
{
}

JNIEXPORT void JNICALL
CATLM_CLASS(terminate0)(JNIEnv *env, jobject self)
{
}
