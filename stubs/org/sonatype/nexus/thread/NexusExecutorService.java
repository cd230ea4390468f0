// Stand-in for the host's API: executors whose tasks run as a Shiro subject.
package org.sonatype.nexus.thread;

import java.util.concurrent.ExecutorService;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.concurrent.SubjectAwareExecutorService;
import org.apache.shiro.subject.Subject;

public final class NexusExecutorService
{
  private NexusExecutorService() {
  }

  /**
   * Tasks submitted to the returned executor run as the subject current when this is called.
   */
  public static ExecutorService forCurrentSubject(final ExecutorService delegate) {
    final Subject subject = SecurityUtils.getSubject();
    return new SubjectAwareExecutorService(delegate)
    {
      @Override
      protected Subject getSubject() {
        return subject;
      }
    };
  }
}
