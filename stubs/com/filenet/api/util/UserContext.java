/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * Sign-in is not rebuilt: any user name and password are accepted, and the Subject only names the
 * user. Each thread has its own stack of subjects.
 */
package com.filenet.api.util;

import com.filenet.api.core.Connection;

import java.security.Principal;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import javax.security.auth.Subject;

public class UserContext {
	private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<UserContext>() {
		@Override
		protected UserContext initialValue() {
			return new UserContext();
		}
	};

	private final Deque<Subject> subjects = new ArrayDeque<Subject>();

	public static Subject createSubject(Connection connection, final String user, String password, String stanza) {
		Principal principal = new Principal() {
			public String getName() {
				return user;
			}
		};
		return new Subject(true, Collections.singleton(principal), Collections.emptySet(), Collections.emptySet());
	}

	public static UserContext get() {
		return CURRENT.get();
	}

	public void pushSubject(Subject subject) {
		subjects.push(subject);
	}

	public Subject popSubject() {
		return subjects.poll();
	}
}
