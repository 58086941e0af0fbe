// The app's data model and settings behind DataModelWrapper: channels parsed from M3U playlists,
// kept as categories (the list entry's tab) holding groups (the entry's postfix) holding channels,
// and addressed by '#'-joined paths such as "category#group".
#include <jni.h>

#include <cstdint>
#include <cstdio>
#include <fstream>
#include <map>
#include <string>
#include <utility>
#include <vector>

#ifndef HOST_URL
#define HOST_URL "http://localhost:18080"
#endif

namespace {

struct Entry {
    std::string name;
    std::string url;
};

struct Group {
    std::string name;
    std::vector<Entry> channels;
};

struct Category {
    std::string name;
    std::vector<Group> groups;
};

std::vector<Category> model;
std::string tempFolder;

const std::string LISTNAME = "/sportstv.json";

const std::map<std::string, std::string> config = {
    {"KEY", "SportsTvStoredListKey-2019-v1.0!"},
    {"VECTOR", "SportsTvListIV-1"},
    {"STREAM_PREFIX", "acestream://"},
    {"HOST", HOST_URL},
    {"LISTNAME", LISTNAME},
    {"TEMP", std::string(HOST_URL) + LISTNAME},
    {"validPins", ""},
    {"LINK_M3U", std::string(HOST_URL) + "/channels.m3u"},
    {"NOT_ACTIVE", "Playback is not active yet. Try again later, or enter your unlock code in Help !"},
    {"UNLK_OK", "Unlocked: playback is active."},
    {"UNLK_FAIL", "Wrong unlock code."},
    {"ZONE_FMT", "Times are shown in your time zone %s"},
    {"fm_day", "EEE dd MMM"},
    {"fm_time", "HH:mm"},
};

std::string str(JNIEnv *env, jstring value) {
    if (value == nullptr) {
        return "";
    }
    const char *chars = env->GetStringUTFChars(value, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(value, chars);
    return result;
}

std::vector<std::string> splitPath(const std::string &path) {
    std::vector<std::string> parts;
    size_t start = 0;
    while (true) {
        size_t end = path.find('#', start);
        parts.push_back(path.substr(start, end - start));
        if (end == std::string::npos) {
            return parts;
        }
        start = end + 1;
    }
}

Category *findCategory(const std::string &name) {
    for (auto &category : model) {
        if (category.name == name) {
            return &category;
        }
    }
    return nullptr;
}

Group *findGroup(const std::string &categoryName, const std::string &name) {
    Category *category = findCategory(categoryName);
    if (category == nullptr) {
        return nullptr;
    }
    for (auto &group : category->groups) {
        if (group.name == name) {
            return &group;
        }
    }
    return nullptr;
}

Group &addGroup(const std::string &categoryName, const std::string &name) {
    Category *category = findCategory(categoryName);
    if (category == nullptr) {
        model.push_back(Category{categoryName, {}});
        category = &model.back();
    }
    Group *group = findGroup(categoryName, name);
    if (group == nullptr) {
        category->groups.push_back(Group{name, {}});
        group = &category->groups.back();
    }
    return *group;
}

std::string trim(const std::string &text) {
    size_t start = text.find_first_not_of(" \t\r\n");
    if (start == std::string::npos) {
        return "";
    }
    size_t end = text.find_last_not_of(" \t\r\n");
    return text.substr(start, end - start + 1);
}

// An M3U playlist: each "#EXTINF:...,name" line names the channel whose URL is the next line
// that is neither blank nor a comment.
void parsePlaylist(const std::string &fname, const std::string &group, const std::string &category) {
    std::ifstream in(tempFolder + fname);
    if (!in) {
        return;
    }
    Group &target = addGroup(category, group);
    std::string line;
    std::string name;
    bool named = false;
    while (std::getline(in, line)) {
        line = trim(line);
        if (line.rfind("#EXTINF:", 0) == 0) {
            size_t comma = line.find(',');
            name = trim(comma == std::string::npos ? "" : line.substr(comma + 1));
            named = true;
        } else if (!line.empty() && line[0] != '#' && named) {
            target.channels.push_back(Entry{name, line});
            named = false;
        }
    }
}

// FNV-1a, 64 bits.
uint64_t hash(const std::string &text) {
    uint64_t h = 1469598103934665603ULL;
    for (unsigned char c : text) {
        h ^= c;
        h *= 1099511628211ULL;
    }
    return h;
}

}  // namespace

extern "C" {

// 48 hex characters derived from the server key and the index: a 32-character AES key, then a
// 16-character IV.
JNIEXPORT jstring JNICALL Java_com_torvedex_sportstv_DataModelWrapper_getdata(JNIEnv *env, jobject, jstring key, jint index) {
    std::string seed = str(env, key) + "|" + std::to_string(index);
    std::string result;
    char block[17];
    for (int i = 0; i < 3; i++) {
        snprintf(block, sizeof(block), "%016llx", (unsigned long long) hash(seed + "|" + std::to_string(i)));
        result += block;
    }
    return env->NewStringUTF(result.c_str());
}

JNIEXPORT void JNICALL Java_com_torvedex_sportstv_DataModelWrapper_setTempFoler(JNIEnv *env, jobject, jstring folder) {
    tempFolder = str(env, folder);
}

JNIEXPORT void JNICALL Java_com_torvedex_sportstv_DataModelWrapper_parse_1file(JNIEnv *env, jobject, jstring fname, jstring live, jstring sport) {
    parsePlaylist(str(env, fname), str(env, live), str(env, sport));
}

JNIEXPORT void JNICALL Java_com_torvedex_sportstv_DataModelWrapper_parse_1arena_1file(JNIEnv *env, jobject, jstring fname, jstring live, jstring sport) {
    parsePlaylist(str(env, fname), str(env, live), str(env, sport));
}

// field 0: the stream URL, or a group row's name; 1: the channel's name; 2: the name the row shows.
JNIEXPORT jstring JNICALL Java_com_torvedex_sportstv_DataModelWrapper_getChannelInfo(JNIEnv *env, jobject, jint field, jstring path, jlong index) {
    std::vector<std::string> parts = splitPath(str(env, path));
    std::string result;
    if (parts.size() == 1) {
        Category *category = findCategory(parts[0]);
        if (category != nullptr && index >= 0 && index < (jlong) category->groups.size()) {
            result = category->groups[index].name;
        }
    } else if (parts.size() == 2) {
        Group *group = findGroup(parts[0], parts[1]);
        if (group != nullptr && index >= 0 && index < (jlong) group->channels.size()) {
            const Entry &entry = group->channels[index];
            result = field == 0 ? entry.url : entry.name;
        }
    }
    return env->NewStringUTF(result.c_str());
}

// The URL of the channel at "category#group#name", or "" when the model does not hold it.
JNIEXPORT jstring JNICALL Java_com_torvedex_sportstv_DataModelWrapper_getChannelInfo2(JNIEnv *env, jobject, jboolean, jstring path) {
    std::string full = str(env, path);
    size_t last = full.rfind('#');
    std::string result;
    if (last != std::string::npos) {
        std::vector<std::string> parts = splitPath(full.substr(0, last));
        Group *group = parts.size() == 2 ? findGroup(parts[0], parts[1]) : nullptr;
        std::string name = full.substr(last + 1);
        for (size_t i = 0; group != nullptr && i < group->channels.size(); i++) {
            if (group->channels[i].name == name) {
                result = group->channels[i].url;
                break;
            }
        }
    }
    return env->NewStringUTF(result.c_str());
}

JNIEXPORT jstring JNICALL Java_com_torvedex_sportstv_DataModelWrapper_getStrConfig(JNIEnv *env, jobject, jstring key) {
    auto found = config.find(str(env, key));
    return env->NewStringUTF(found == config.end() ? "" : found->second.c_str());
}

// "": every channel in the model; a category: its groups; "category#group": its channels.
JNIEXPORT jlong JNICALL Java_com_torvedex_sportstv_DataModelWrapper_getSize(JNIEnv *env, jobject, jstring path) {
    std::string text = str(env, path);
    if (text.empty()) {
        jlong count = 0;
        for (const auto &category : model) {
            for (const auto &group : category.groups) {
                count += group.channels.size();
            }
        }
        return count;
    }
    std::vector<std::string> parts = splitPath(text);
    if (parts.size() == 1) {
        Category *category = findCategory(parts[0]);
        return category == nullptr ? 0 : category->groups.size();
    }
    if (parts.size() == 2) {
        Group *group = findGroup(parts[0], parts[1]);
        return group == nullptr ? 0 : group->channels.size();
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_torvedex_sportstv_DataModelWrapper_clear(JNIEnv *, jobject) {
    model.clear();
}

}
