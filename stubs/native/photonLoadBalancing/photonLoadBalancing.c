/*
 * Stand-in for the Photon LoadBalancing client library (libphotonLoadBalancing.so) that
 * jp.selvevik.photonUtility.MyPhoton wraps, and for its cloud. No server is rebuilt: the clients in
 * this process are the players. A room is keyed by its name and holds two players; create() enters
 * the named room (made when missing), joinRandom() any open room or a new one. run() advances the
 * client: it enters the room (WaitingInRoom), starts the game when the room is full (Connected,
 * startGame), hands on what the others sent (didReceiveData) and reports a refused join
 * (serverError). leave() and destroy() come from MyPhoton's main thread too: one mutex guards all.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* MyPhoton's state constants */
#define PHOTON_NON_INSTANCE	0
#define CONNECTING		1
#define WAITING_IN_ROOM		2
#define CONNECTED		3
#define DISCONNECTED		-1

#define ROOM_SIZE	2
#define GAME_FULL	32765	/* Photon's error code for a join to a full room */

typedef struct Msg {
	struct Msg *next;
	jsize len;
	jbyte data[];
} Msg;

typedef struct Room Room;

typedef struct Client {
	struct Client *next;
	jobject obj;		/* global ref to its MyPhoton */
	int state;
	int joining;		/* create/joinRandom waits for run() */
	int error;		/* reported on the next run(), 0 = none */
	char want[128];		/* room to enter, "" = any open room */
	Room *room;
	int id;			/* player id in the room, 1.. */
	Msg *head, *tail;	/* data from the others, not yet delivered */
} Client;

struct Room {
	Room *next;
	char name[128];
	int lastId;
	int count;
	Client *players[ROOM_SIZE];	/* in order of entry: player number = index + 1 */
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Client *clients;
static Room *rooms;
static int randomRooms;
static int console = 1;

static Client *find(JNIEnv *env, jobject obj)
{
	Client *c;
	for (c = clients; c; c = c->next)
		if ((*env)->IsSameObject(env, c->obj, obj))
			return c;
	return NULL;
}

static void clearData(Client *c)
{
	while (c->head) {
		Msg *m = c->head;
		c->head = m->next;
		free(m);
	}
	c->tail = NULL;
}

static void leaveRoom(Client *c)
{
	Room *r = c->room, **p;
	int i = 0;
	if (!r)
		return;
	while (r->players[i] != c)
		i++;
	memmove(r->players + i, r->players + i + 1, (r->count - i - 1) * sizeof *r->players);
	r->count--;
	c->room = NULL;
	c->id = 0;
	clearData(c);
	if (r->count)
		return;
	for (p = &rooms; *p != r; p = &(*p)->next)
		;
	*p = r->next;
	free(r);
}

static void enterRoom(Client *c)
{
	Room *r;
	c->joining = 0;
	leaveRoom(c);
	for (r = rooms; r; r = r->next)
		if (c->want[0] ? !strcmp(r->name, c->want) : r->count < ROOM_SIZE)
			break;
	if (r && r->count == ROOM_SIZE) {
		c->state = DISCONNECTED;
		c->error = GAME_FULL;
		return;
	}
	if (!r) {
		r = calloc(1, sizeof *r);
		if (c->want[0])
			strcpy(r->name, c->want);
		else
			snprintf(r->name, sizeof r->name, "#%d", ++randomRooms);
		r->next = rooms;
		rooms = r;
	}
	r->players[r->count++] = c;
	c->room = r;
	c->id = ++r->lastId;
	c->state = WAITING_IN_ROOM;
}

static void join(JNIEnv *env, jobject obj, jstring roomName)
{
	Client *c;
	pthread_mutex_lock(&lock);
	if ((c = find(env, obj))) {
		c->want[0] = 0;
		if (roomName) {
			const char *s = (*env)->GetStringUTFChars(env, roomName, NULL);
			snprintf(c->want, sizeof c->want, "%s", s);
			(*env)->ReleaseStringUTFChars(env, roomName, s);
		}
		c->joining = 1;
		c->state = CONNECTING;
	}
	pthread_mutex_unlock(&lock);
}

static void sendToOthers(JNIEnv *env, jobject obj, jbyteArray data)
{
	jsize len = (*env)->GetArrayLength(env, data);
	Client *c;
	int i;
	pthread_mutex_lock(&lock);
	if ((c = find(env, obj)) && c->room) {
		for (i = 0; i < c->room->count; i++) {
			Client *o = c->room->players[i];
			Msg *m;
			if (o == c)
				continue;
			m = malloc(sizeof *m + len);
			m->next = NULL;
			m->len = len;
			(*env)->GetByteArrayRegion(env, data, 0, len, m->data);
			if (o->tail)
				o->tail->next = m;
			else
				o->head = m;
			o->tail = m;
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_start(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	if (!find(env, obj)) {
		Client *c = calloc(1, sizeof *c);
		c->obj = (*env)->NewGlobalRef(env, obj);
		c->next = clients;
		clients = c;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_destroy(JNIEnv *env, jobject obj)
{
	Client **p, *c;
	pthread_mutex_lock(&lock);
	for (p = &clients; *p; p = &(*p)->next) {
		if (!(*env)->IsSameObject(env, (*p)->obj, obj))
			continue;
		c = *p;
		*p = c->next;
		leaveRoom(c);
		(*env)->DeleteGlobalRef(env, c->obj);
		free(c);
		break;
	}
	pthread_mutex_unlock(&lock);
}

/* the service loop: MyPhoton pumps it on the main thread; callbacks go out on that thread's env */
JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_run(JNIEnv *env, jobject obj)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	Client *c;
	Msg *in = NULL;
	int start = 0, error = 0;
	pthread_mutex_lock(&lock);
	if ((c = find(env, obj))) {
		if (c->joining)
			enterRoom(c);
		if (c->state == WAITING_IN_ROOM && c->room->count == ROOM_SIZE) {
			c->state = CONNECTED;
			start = 1;
		}
		error = c->error;
		c->error = 0;
		in = c->head;
		c->head = c->tail = NULL;
		if (console && error)
			fprintf(stderr, "photon: join refused, error %d\n", error);
		if (console && start)
			fprintf(stderr, "photon: room %s is full, player %d starts\n", c->room->name, c->id);
	}
	pthread_mutex_unlock(&lock);
	if (error)
		(*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, "nativeResponseres_serverError", "(I)V"), error);
	if (start && !(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, "nativeResponseres_startGame", "()V"));
	while (in) {
		Msg *m = in;
		in = m->next;
		if (!(*env)->ExceptionCheck(env)) {
			jbyteArray a = (*env)->NewByteArray(env, m->len);
			(*env)->SetByteArrayRegion(env, a, 0, m->len, m->data);
			(*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, "nativeResponseres_didReceiveData", "([B)V"), a);
			(*env)->DeleteLocalRef(env, a);
		}
		free(m);
	}
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_create(JNIEnv *env, jobject obj, jstring id, jstring version, jstring name, jstring roomName, jstring playerName)
{
	join(env, obj, roomName);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_joinRandom(JNIEnv *env, jobject obj)
{
	join(env, obj, NULL);
}

JNIEXPORT jint JNICALL Java_jp_selvevik_photonUtility_MyPhoton_getState(JNIEnv *env, jobject obj)
{
	Client *c;
	int state;
	pthread_mutex_lock(&lock);
	state = (c = find(env, obj)) ? c->state : PHOTON_NON_INSTANCE;
	pthread_mutex_unlock(&lock);
	return state;
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_leave(JNIEnv *env, jobject obj)
{
	Client *c;
	pthread_mutex_lock(&lock);
	if ((c = find(env, obj))) {
		leaveRoom(c);
		c->joining = 0;
		c->state = DISCONNECTED;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_sendUnreliableDataToOthers(JNIEnv *env, jobject obj, jbyteArray data)
{
	sendToOthers(env, obj, data);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_sendReliableDataToOthers(JNIEnv *env, jobject obj, jbyteArray data)
{
	sendToOthers(env, obj, data);
}

/* this client's player number in its room, 1.. (0 when in none) */
JNIEXPORT jint JNICALL Java_jp_selvevik_photonUtility_MyPhoton_getMyNo(JNIEnv *env, jobject obj)
{
	Client *c;
	int no = 0;
	pthread_mutex_lock(&lock);
	if ((c = find(env, obj)) && c->room)
		while (c->room->players[no++] != c)
			;
	pthread_mutex_unlock(&lock);
	return no;
}

/* the id of player number playerNo in this client's room (0 when there is none) */
JNIEXPORT jint JNICALL Java_jp_selvevik_photonUtility_MyPhoton_getPlayerID(JNIEnv *env, jobject obj, jint playerNo)
{
	Client *c;
	int id = 0;
	pthread_mutex_lock(&lock);
	if ((c = find(env, obj)) && c->room && playerNo >= 1 && playerNo <= c->room->count)
		id = c->room->players[playerNo - 1]->id;
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT jint JNICALL Java_jp_selvevik_photonUtility_MyPhoton_getConectedPeerNum(JNIEnv *env, jobject obj)
{
	Client *c;
	int n = 0;
	pthread_mutex_lock(&lock);
	if ((c = find(env, obj)) && c->room)
		n = c->room->count;
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_consoleOff(JNIEnv *env, jobject obj)
{
	console = 0;
}
