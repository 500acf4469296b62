package money.abe.sitekeeper;

public final class R {
  private R() {}
}
