package net.dratenix.nojs.feature.activitypub;

// Enum for supported ActivityPub object types to help enforce typing and avoid invalid values
public enum ActivityPubType {
    // The "Person" type represents an actor in ActivityPub, typically used for user profiles
    Person("Person"),
    // The "Note" type is used for short status messages or posts
    Note("Note"),
    // The "Create" type is used for creating a new object and is a type of Activity
    Create("Create");

    // The string value representing the ActivityPub type
    private final String type;

    // Constructor to associate each enum constant with its ActivityPub string value
    ActivityPubType(String type) {
        this.type = type;
    }
}
