/*
 * Stand-in for libDialerAgent, the native VoIP tunnel (SIP tunnel to an operator's server) that
 * SmoothDialer ticks through DialerTunnelTick. The real library can't be had here. This one plays the
 * operator's server with no network: every reply is computed from the commands, now_ms and the audio
 * it was given, as ../shared/TUNNEL.md sets out. Its state lives here, one instance per process.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ANSWER_DELAY_MS 3000

enum { CALL_NONE, CALL_OUTGOING, CALL_INCOMING };

static int online = 0;
static int call_kind = CALL_NONE;
static int answered = 0;
static int call_start_ms = 0;  /* dial time, then answer time */
static char operator_code[64] = "";
static char sip_user[64] = "";
static char own_no[64] = "";
static char remote_no[64] = "";
static char status[64] = "";
static int event = 0;
static int event_no = 0;
static char event_text[64] = "";

static void copy_field(char *dest, const char *src) {
	snprintf(dest, 64, "%s", src);
}

static int elapsed_ms(int now_ms, int since_ms) {
	return (now_ms - since_ms) & 0x7fffffff;
}

static void start_call(int kind, const char *number, int now_ms) {
	call_kind = kind;
	answered = 0;
	call_start_ms = now_ms;
	copy_field(remote_no, number);
	copy_field(status, kind == CALL_OUTGOING && number[0] == 0 ? "IVR" : number);
}

static void answer_call(int now_ms) {
	answered = 1;
	call_start_ms = now_ms;
}

static void end_call(int now_ms) {
	event = call_kind == CALL_INCOMING ? 3 : 2;
	event_no = answered ? elapsed_ms(now_ms, call_start_ms) / 1000 : 0;
	copy_field(event_text, remote_no);
	call_kind = CALL_NONE;
	copy_field(status, sip_user);
}

/* Splits "cmd#p1#...#p7#" in place into its fields; returns the command number, 0 for none. */
static int parse_command(char *command, char *params[8]) {
	int n;
	char *p = command;
	for (n = 0; n < 8; n++) params[n] = "";
	for (n = 0; n < 8 && *p; n++) {
		char *end = strchr(p, '#');
		params[n] = p;
		if (end == NULL) break;
		*end = 0;
		p = end + 1;
	}
	return params[0][0] ? (int) strtol(params[0], NULL, 10) : 0;
}

static void run_command(int cmd, char *params[8], int now_ms, int *exited) {
	switch (cmd) {
	case 1: /* RECONNECT: auth url, auth url 2, operator code, SIP user, password, own number, tick */
		call_kind = CALL_NONE;
		online = 0;
		status[0] = 0;
		if (params[4][0] == 0) {
			event = 4;
		} else if (params[5][0] == 0) {
			event = 1;
		} else {
			online = 1;
			copy_field(operator_code, params[3]);
			copy_field(sip_user, params[4]);
			copy_field(own_no, params[6]);
			copy_field(status, sip_user);
			event = 5;
			event_no = 1000;
		}
		break;
	case 2: /* CALL: a number, or empty to accept the incoming call */
	case 3: /* CALL_IVR */
		if (!online) {
			copy_field(status, "Not connected");
		} else if (cmd == 2 && params[1][0] == 0) {
			if (call_kind == CALL_INCOMING && !answered) answer_call(now_ms);
		} else if (call_kind == CALL_NONE) {
			const char *number = cmd == 3 ? "" : params[1];
			start_call(cmd == 2 && own_no[0] && strcmp(number, own_no) == 0 ? CALL_INCOMING : CALL_OUTGOING, number, now_ms);
		}
		break;
	case 4: /* END_CALL */
		if (call_kind != CALL_NONE) end_call(now_ms);
		break;
	case 5: /* EXIT */
		*exited = 1;
		online = 0;
		call_kind = CALL_NONE;
		status[0] = 0;
		break;
	}
}

JNIEXPORT jint JNICALL Java_utel_mdialer_mb_SmoothDialer_DialerTunnelTick(JNIEnv *env, jobject self,
		jint now_ms, jbyteArray command, jbyteArray record_data, jint record_len, jbyteArray play_data,
		jint max_play_len, jbyteArray display_strings, jint display_strings_max_len) {
	char cmd_buf[512];
	char *params[8];
	char reply[1024];
	char state_str[32] = "Not connected";
	char duration[16] = "";
	int state = 0, exited = 0, play_len = 0, len;
	jsize cmd_len = (*env)->GetArrayLength(env, command);

	if (cmd_len > (jsize) sizeof(cmd_buf) - 1) cmd_len = sizeof(cmd_buf) - 1;
	(*env)->GetByteArrayRegion(env, command, 0, cmd_len, (jbyte *) cmd_buf);
	cmd_buf[cmd_len] = 0;
	run_command(parse_command(cmd_buf, params), params, now_ms, &exited);

	if (call_kind == CALL_OUTGOING && !answered && elapsed_ms(now_ms, call_start_ms) >= ANSWER_DELAY_MS)
		answer_call(now_ms);

	if (exited) {
		state = 0x20;
	} else if (online) {
		state = 0x10;
		snprintf(state_str, sizeof(state_str), "Connected");
		if (call_kind != CALL_NONE && answered) {
			int secs = elapsed_ms(now_ms, call_start_ms) / 1000;
			state = 0x15;
			snprintf(state_str, sizeof(state_str), "In call");
			snprintf(duration, sizeof(duration), "%02d:%02d", secs / 60, secs % 60);
		} else if (call_kind == CALL_OUTGOING) {
			state = 0x12;
			snprintf(state_str, sizeof(state_str), "#Calling");
		} else if (call_kind == CALL_INCOMING) {
			state = 0x1a;
			snprintf(state_str, sizeof(state_str), "Incoming call#");
		}
	}

	/* While a call is answered, the recorded audio comes back as the played audio: an echo line. */
	if (state == 0x15 && record_len > 0) {
		jsize rec_size = (*env)->GetArrayLength(env, record_data);
		jbyte audio[4096];
		play_len = record_len;
		if (play_len > max_play_len) play_len = max_play_len;
		if (play_len > rec_size) play_len = rec_size;
		if (play_len > (int) sizeof(audio)) play_len = sizeof(audio);
		(*env)->GetByteArrayRegion(env, record_data, 0, play_len, audio);
		(*env)->SetByteArrayRegion(env, play_data, 0, play_len, audio);
	}

	len = snprintf(reply, sizeof(reply), "%d\n%d\n%s%s\n%s\n%s\n\n%s\n%s\n%d\n%s",
		event, state, online ? "Operator " : "", online ? operator_code : "", state_str, status,
		duration, online ? own_no : "", event_no, event_text);
	if (len > (int) sizeof(reply) - 1) len = sizeof(reply) - 1;
	if (len > display_strings_max_len - 1) len = display_strings_max_len - 1;
	if (len >= 0) {
		reply[len] = 0;
		(*env)->SetByteArrayRegion(env, display_strings, 0, len + 1, (jbyte *) reply);
	}
	event = 0;
	event_no = 0;
	event_text[0] = 0;
	return play_len;
}
