/*
 * Receives the outcome of a social-network login, tagged with the Network it came from.
 */
package com.galvera.Galvera.communication.socialnetworks;

public interface LoginCallback 
{
    void onError(final Network p0, final Exception p1);
    
    void onSuccess(final Network p0, final String p1, final long p2, final String p3);
    
    public enum Network
    {
        FACEBOOK, 
        TWITTER, 
        GOOGLE;
        
        /**
         * Upper-cases the name first so matching ignores case; an unknown name makes valueOf throw
         * IllegalArgumentException.
         */
        public static Network parse(final String name) {
            return valueOf(name.toUpperCase());
        }
    }
}
