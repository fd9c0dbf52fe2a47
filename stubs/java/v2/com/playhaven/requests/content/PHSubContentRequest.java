// Stand-in for the PlayHaven v2 SDK: a request made from within shown content.
package v2.com.playhaven.requests.content;

public class PHSubContentRequest {
}
