/*
 * Native part of TelrezoService: the IPv6 address of an interface and the IPv6 default router,
 * read from the kernel's /proc/net tables.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <arpa/inet.h>

/* Turns 32 hex digits as /proc/net writes them into colon form; 0 when malformed. */
static int hexToIPv6(const char *hex, char *out, size_t outLen) {
	unsigned char addr[16];
	int i;
	unsigned int byte;

	if (strlen(hex) != 32)
		return 0;
	for (i = 0; i < 16; i++) {
		if (sscanf(hex + 2 * i, "%2x", &byte) != 1)
			return 0;
		addr[i] = (unsigned char) byte;
	}
	return inet_ntop(AF_INET6, addr, out, outLen) != NULL;
}

/* The interface's address from /proc/net/if_inet6: global scope first, then link-local, then any
 * other; null when the interface has none. */
JNIEXPORT jstring JNICALL Java_com_telrezo_android_TelrezoService_getIPv6Address(JNIEnv *env,
		jobject self, jstring iface) {
	char hex[33], name[64], found[INET6_ADDRSTRLEN] = "";
	unsigned int index, prefix, scope, flags;
	int rank, best = 3;
	const char *wanted;
	FILE *f;

	if (iface == NULL || (f = fopen("/proc/net/if_inet6", "r")) == NULL)
		return NULL;
	wanted = (*env)->GetStringUTFChars(env, iface, NULL);
	while (fscanf(f, "%32s %x %x %x %x %63s", hex, &index, &prefix, &scope, &flags, name) == 6) {
		if (strcmp(name, wanted) != 0)
			continue;
		rank = scope == 0x00 ? 0 : scope == 0x20 ? 1 : 2;
		if (rank < best && hexToIPv6(hex, found, sizeof found))
			best = rank;
	}
	fclose(f);
	(*env)->ReleaseStringUTFChars(env, iface, wanted);
	return best < 3 ? (*env)->NewStringUTF(env, found) : NULL;
}

/* The next hop of the default route (::/0) in /proc/net/ipv6_route; null when there is none. */
JNIEXPORT jstring JNICALL Java_com_telrezo_android_TelrezoService_getIPv6DefaultRouter(JNIEnv *env,
		jobject self) {
	char dest[33], src[33], hop[33], name[64], found[INET6_ADDRSTRLEN];
	unsigned int destLen, srcLen, metric, refs, use, flags;
	static const char zero[] = "00000000000000000000000000000000";
	FILE *f = fopen("/proc/net/ipv6_route", "r");

	if (f == NULL)
		return NULL;
	while (fscanf(f, "%32s %x %32s %x %32s %x %x %x %x %63s", dest, &destLen, src, &srcLen, hop,
			&metric, &refs, &use, &flags, name) == 10) {
		if (destLen == 0 && strcmp(dest, zero) == 0 && strcmp(hop, zero) != 0
				&& hexToIPv6(hop, found, sizeof found)) {
			fclose(f);
			return (*env)->NewStringUTF(env, found);
		}
	}
	fclose(f);
	return NULL;
}
