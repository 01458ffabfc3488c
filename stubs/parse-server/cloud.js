'use strict';
// Cloud code of the stand-in backend: the chat bookkeeping that the app reads and never writes.
// A new ChatMessage updates its post (messageCount, lastMessageDate; the sender joins the post's
// chat) or its chat group (lastMessage, lastMessageDate), and counts one unread message for each
// other active member who was not in the channel, on their member row and their CompanyUser.
// A visit (ChatGroupVisit / PostChatVisit) sets the visitor's count back to 0.
const master = { useMasterKey: true };

function companyUsers(user, company) {
  if (!company) return [];
  return new Parse.Query('CompanyUser').equalTo('user', user).equalTo('company', company).find(master);
}

Parse.Cloud.afterSave('ChatMessage', async ({ object: message, original }) => {
  if (original) return;
  const sender = message.get('createdUser');
  const company = message.get('company');
  const post = message.get('post');
  const chat = post || message.get('chatGroup');
  if (!chat) return;
  const changed = [chat];
  if (post) {
    post.increment('messageCount');
    post.set('lastMessageDate', message.createdAt);
    const own = await new Parse.Query('PostChatUser').equalTo('post', post).equalTo('user', sender)
      .equalTo('status', 'active').first(master);
    if (!own) {
      changed.push(new Parse.Object('PostChatUser', {
        company, companyId: company && company.id, post, postId: post.id, user: sender, userId: sender.id,
        unreadMessages: 0, status: 'active', timestamp: new Date(),
      }));
    }
  } else {
    chat.set('lastMessage', message.get('type') === 'image' ? 'Image' : message.get('messageBody'));
    chat.set('lastMessageDate', message.createdAt);
  }
  const skipped = new Set([sender.id, ...(message.get('excludedUserIds') || [])]);
  const members = await new Parse.Query(post ? 'PostChatUser' : 'ChatGroupUser')
    .equalTo(post ? 'post' : 'chatGroup', chat).equalTo('status', 'active').find(master);
  for (const member of members) {
    const user = member.get('user');
    if (!user || skipped.has(user.id)) continue;
    member.increment('unreadMessages');
    changed.push(member);
    for (const companyUser of await companyUsers(user, company)) {
      companyUser.increment('unreadMessages');
      changed.push(companyUser);
    }
  }
  await Parse.Object.saveAll(changed, master);
});

async function visited(memberClass, key, { object: visit, original }) {
  if (original) return;
  const rows = await new Parse.Query(memberClass).equalTo(key, visit.get(key)).equalTo('user', visit.get('user'))
    .equalTo('status', 'active').find(master);
  const changed = [];
  for (const row of rows) {
    const unread = row.get('unreadMessages') || 0;
    if (!unread) continue;
    row.set('unreadMessages', 0);
    changed.push(row);
    for (const companyUser of await companyUsers(row.get('user'), row.get('company'))) {
      companyUser.increment('unreadMessages', -unread);
      changed.push(companyUser);
    }
  }
  await Parse.Object.saveAll(changed, master);
}

Parse.Cloud.afterSave('ChatGroupVisit', request => visited('ChatGroupUser', 'chatGroup', request));
Parse.Cloud.afterSave('PostChatVisit', request => visited('PostChatUser', 'post', request));
