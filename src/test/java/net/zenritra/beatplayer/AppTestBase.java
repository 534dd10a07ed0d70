package net.zenritra.beatplayer;

import net.zenritra.beatplayer.common.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stub.lms.LmsServer;

/** Job tests: the app under the host, talking to the stand-in server started for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  protected LmsServer server;
  protected Host host;

  @Before
  public void startServer() {
    server = LmsServer.start(0, new File("stubs/lms/data.json"));
    Constants.CDNUrlString = server.url("/setup");
    Constants.ServiceUrlString = server.url("/service");
  }

  @Before
  public void startHost() {
    host = new Host();
  }

  @After
  public void stopServer() {
    server.stop();
  }
}
